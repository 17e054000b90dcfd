/*
 * Every action is built by begin(), which opens a fresh payload buffer, and then action(code),
 * which writes the code and, for codes 0x80 and up, the payload length and the payload. Values
 * unknown while writing, such as branch offsets, frame-wait skip counts, nested body sizes and try
 * flags, go in as zeros and are queued as patches; end() applies them to a copy of the buffer. A
 * nested collector shares only the version with its parent: its labels and patches are its own,
 * and its end() appends its bytes to the parent and queues its length there.
 */
package app.image;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Encodes the actions of one block into bytes. end() writes the end action and resolves the
 * labels that jumps and frame waits refer to; toByteArray() then returns the block. The bodies of
 * functions, with and try blocks are written by nested collectors into this one.
 */
public class DataCollector implements ActionHandler
{
    /**
     * Holds the block's bytes so far; nested bodies are appended here when they end.
     */
    protected ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    protected DataOutput out = new DataOutput(buffer);
    protected int version;
    protected String encoding;
    /**
     * Counts the actions written to this block; labels store this count so that frame waits can
     * skip by action count.
     */
    protected int count;
    /**
     * Maps a label name to the byte position and action count at the moment label() was called.
     */
    protected Hashtable labels = new Hashtable();
    // {label, int[] {position, base, kind}}: kind 0 a 16-bit jump offset, 1 an 8-bit skip count,
    // 2 a fixed 16-bit value, 3 a fixed 8-bit value (label null)
    protected Vector fixups = new Vector();
    /**
     * Payload of the action being built: begin() opens it and action() consumes it.
     */
    protected ByteArrayOutputStream body;
    protected DataCollector parent;
    /**
     * Position in the parent where the 16-bit size of this body goes.
     */
    protected int sizePosition;
    /**
     * Set by writeBytes, so that end() does not add an end action after bytes that carry their
     * own.
     */
    protected boolean raw;
    /**
     * The patched block, set by end().
     */
    protected byte[] bytes;

    public DataCollector(int version)
    {
        this.version = version;
        // Strings are written as US-ASCII below version 6 and as UTF-8 from version 6 on.
        encoding = version < 6 ? "US-ASCII" : "UTF-8";
    }

    // A nested body whose size goes to the parent's 16-bit field at sizePosition.
    protected DataCollector(DataCollector parent, int sizePosition)
    {
        this(parent.version);
        this.parent = parent;
        this.sizePosition = sizePosition;
    }

    public byte[] toByteArray()
    {
        // Before end() this returns the unpatched bytes, with offsets, counts and sizes still
        // zero.
        return bytes != null ? bytes : buffer.toByteArray();
    }

    public void end() throws IOException
    {
        // Only the outermost block gets the end action; the extent of a nested body is given by
        // its size field instead.
        if (parent == null && !raw)
        {
            out.writeUI8(0);
        }
        // Patching works on a copy, so buffer keeps its zeros.
        byte[] b = buffer.toByteArray();
        for (int i = 0; i < fixups.size(); i++)
        {
            Object[] f = (Object[]) fixups.elementAt(i);
            int[] p = (int[]) f[1];
            // Kinds 2 and 3 carry no label. A label never passed to label() leaves target null,
            // and end() then throws NullPointerException.
            int[] target = f[0] == null ? null : (int[]) labels.get(f[0]);
            // For kind 0 the value is the target byte position minus the end of the jump: a jump
            // ending at 15 with the label at 20 gives 5, and with the label at 4 gives -11. For
            // kind 1 it is the label's action count minus the count after the wait, for example 8
            // - 5 = 3 actions skipped.
            int value = p[2] >= 2 ? p[1] : p[2] == 0 ? target[0] - p[1] : target[1] - p[1];
            b[p[0]] = (byte) value;
            // Even kinds are 16-bit values stored low byte first, so -11 becomes 0xF5 0xFF.
            if (p[2] % 2 == 0)
            {
                b[p[0] + 1] = (byte) (value >> 8);
            }
        }
        bytes = b;
        // The body is appended to the parent's stream now, so it lands after whatever the parent
        // wrote before this end(); its length fills the parent's size field when the parent ends.
        if (parent != null)
        {
            parent.fix(null, sizePosition, b.length, 2);
            parent.out.write(b);
        }
    }

    protected void fix(String label, int position, int base, int kind)
    {
        // Queues a patch; nothing is written until end().
        fixups.addElement(new Object[] {label, new int[] {position, base, kind}});
    }

    // The payload of the next action with data.
    protected DataOutput begin()
    {
        // Opens a fresh buffer for each action, so any earlier payload left unused is dropped.
        body = new ByteArrayOutputStream();
        return new DataOutput(body);
    }

    protected void action(int code) throws IOException
    {
        out.writeUI8(code);
        // Codes below 0x80 are a single byte with no length; a payload begun for them is
        // discarded.
        if (code >= 0x80)
        {
            // If begin() was not called, the length is 0, as with call(), which writes 0x9E
            // followed by two zero bytes.
            byte[] data = body == null ? new byte[0] : body.toByteArray();
            out.writeUI16(data.length);
            out.write(data);
        }
        body = null;
        // Incremented after the whole action is written, so a patch that reads count right
        // afterwards gets the count past this action.
        count++;
    }

    protected int size()
    {
        // This count includes nested bodies appended by their end(), so positions stay correct
        // across them.
        return (int) out.getBytesWritten();
    }

    public void writeBytes(byte[] bytes) throws IOException
    {
        // The bytes go in unchanged after anything already written, and the block ends at once.
        out.write(bytes);
        raw = true;
        end();
    }

    public void rawAction(int code, byte[] data) throws IOException
    {
        // For codes below 0x80, action() drops this payload.
        begin().write(data);
        action(code);
    }

    public void label(String label)
    {
        // Stores where the next action will start and how many actions come before it.
        labels.put(label, new int[] {size(), count});
    }

    public void nextFrame() throws IOException { action(4); }
    public void prevFrame() throws IOException { action(5); }
    public void play() throws IOException { action(6); }
    public void stop() throws IOException { action(7); }
    public void toggleQuality() throws IOException { action(8); }
    public void stopSounds() throws IOException { action(9); }
    public void add() throws IOException { action(10); }
    public void subtract() throws IOException { action(11); }
    public void multiply() throws IOException { action(12); }
    public void divide() throws IOException { action(13); }
    public void equal() throws IOException { action(14); }
    public void less() throws IOException { action(15); }
    public void logicalAnd() throws IOException { action(16); }
    public void logicalOr() throws IOException { action(17); }
    public void logicalNot() throws IOException { action(18); }
    public void stringEquals() throws IOException { action(19); }
    public void stringLength() throws IOException { action(20); }
    public void stringExtract() throws IOException { action(21); }
    public void pop() throws IOException { action(23); }
    public void toInteger() throws IOException { action(24); }
    public void getVariable() throws IOException { action(28); }
    public void setVariable() throws IOException { action(29); }
    public void setTarget2() throws IOException { action(32); }
    public void stringAdd() throws IOException { action(33); }
    public void getProperty() throws IOException { action(34); }
    public void setProperty() throws IOException { action(35); }
    public void cloneSprite() throws IOException { action(36); }
    public void removeSprite() throws IOException { action(37); }
    public void trace() throws IOException { action(38); }
    public void startDrag() throws IOException { action(39); }
    public void endDrag() throws IOException { action(40); }
    public void stringLess() throws IOException { action(41); }
    public void throwValue() throws IOException { action(42); }
    public void castOp() throws IOException { action(43); }
    public void implementsOp() throws IOException { action(44); }
    public void randomNumber() throws IOException { action(48); }
    public void mbStringLength() throws IOException { action(49); }
    public void charToAscii() throws IOException { action(50); }
    public void asciiToChar() throws IOException { action(51); }
    public void getTime() throws IOException { action(52); }
    public void mbStringExtract() throws IOException { action(53); }
    public void mbCharToAscii() throws IOException { action(54); }
    public void mbAsciiToChar() throws IOException { action(55); }
    public void delete() throws IOException { action(58); }
    public void delete2() throws IOException { action(59); }
    public void defineLocal() throws IOException { action(60); }
    public void callFunction() throws IOException { action(61); }
    public void returnValue() throws IOException { action(62); }
    public void modulo() throws IOException { action(63); }
    public void newObject() throws IOException { action(64); }
    public void defineLocal2() throws IOException { action(65); }
    public void initArray() throws IOException { action(66); }
    public void initObject() throws IOException { action(67); }
    public void typeOf() throws IOException { action(68); }
    public void targetPath() throws IOException { action(69); }
    public void enumerate() throws IOException { action(70); }
    public void add2() throws IOException { action(71); }
    public void less2() throws IOException { action(72); }
    public void equals2() throws IOException { action(73); }
    public void toNumber() throws IOException { action(74); }
    public void convertToString() throws IOException { action(75); }
    public void pushDuplicate() throws IOException { action(76); }
    public void stackSwap() throws IOException { action(77); }
    public void getMember() throws IOException { action(78); }
    public void setMember() throws IOException { action(79); }
    public void increment() throws IOException { action(80); }
    public void decrement() throws IOException { action(81); }
    public void callMethod() throws IOException { action(82); }
    public void newMethod() throws IOException { action(83); }
    public void instanceOf() throws IOException { action(84); }
    public void enumerate2() throws IOException { action(85); }
    public void bitAnd() throws IOException { action(96); }
    public void bitOr() throws IOException { action(97); }
    public void bitXor() throws IOException { action(98); }
    public void bitLShift() throws IOException { action(99); }
    public void bitRShift() throws IOException { action(100); }
    public void bitURShift() throws IOException { action(101); }
    public void strictEquals() throws IOException { action(102); }
    public void greater() throws IOException { action(103); }
    public void stringGreater() throws IOException { action(104); }
    public void extendsClass() throws IOException { action(105); }
    public void call() throws IOException { action(158); }

    public void gotoFrame(int frame) throws IOException
    {
        begin().writeUI16(frame);
        action(129);
    }

    public void getURL(String url, String target) throws IOException
    {
        DataOutput d = begin();
        d.writeString(url, encoding);
        d.writeString(target, encoding);
        action(131);
    }

    public void storeRegister(int register) throws IOException
    {
        begin().writeUI8(register);
        action(135);
    }

    public void constantPool(String[] constants) throws IOException
    {
        DataOutput d = begin();
        d.writeUI16(constants.length);
        for (int i = 0; i < constants.length; i++)
        {
            d.writeString(constants[i], encoding);
        }
        action(136);
    }

    public void waitForFrame(int frame, String jumpLabel) throws IOException
    {
        DataOutput d = begin();
        d.writeUI16(frame);
        // Skip-count placeholder, which is the last byte of the action and becomes an action count
        // at end().
        d.writeUI8(0);
        action(138);
        // The base is the count after this action, so the label's count minus it gives the number
        // of actions skipped.
        fix(jumpLabel, size() - 1, count, 1);
    }

    public void setTarget(String target) throws IOException
    {
        begin().writeString(target, encoding);
        action(139);
    }

    public void goToLabel(String label) throws IOException
    {
        begin().writeString(label, encoding);
        action(140);
    }

    public void waitForFrame2(String jumpLabel) throws IOException
    {
        begin().writeUI8(0);
        action(141);
        fix(jumpLabel, size() - 1, count, 1);
    }

    public void jump(String jumpLabel) throws IOException
    {
        begin().writeUI16(0);
        action(153);
        // The offset field is the action's last two bytes; the base is the byte right after the
        // action, which is where the offset is measured from.
        fix(jumpLabel, size() - 2, size(), 0);
    }

    public void ifJump(String jumpLabel) throws IOException
    {
        begin().writeUI16(0);
        action(157);
        fix(jumpLabel, size() - 2, size(), 0);
    }

    public void getURL2(int sendVarsMethod, int loadMode) throws IOException
    {
        // For example, sendVarsMethod 2 with loadMode 1 gives 0x42.
        begin().writeUI8(sendVarsMethod | (loadMode == 3 ? 0x80 : loadMode == 1 ? 0x40 : loadMode == 4 ? 0xC0 : 0));
        action(154);
    }

    public void gotoFrame2(boolean play) throws IOException
    {
        begin().writeUI8(play ? 1 : 0);
        action(159);
    }

    // One ActionPush of one value of the given type.
    protected DataOutput pushType(int type) throws IOException
    {
        // The type byte comes first: 0 string, 1 float, 2 null, 3 undefined, 4 register, 5
        // boolean, 6 double, 7 integer, 8 and 9 constant index.
        DataOutput d = begin();
        d.writeUI8(type);
        return d;
    }

    public void push(String value) throws IOException
    {
        pushType(0).writeString(value, encoding);
        action(150);
    }

    public void pushFloat(float value) throws IOException
    {
        pushType(1).writeFloat(value);
        action(150);
    }

    public void pushNull() throws IOException
    {
        pushType(2);
        action(150);
    }

    public void pushUndefined() throws IOException
    {
        pushType(3);
        action(150);
    }

    public void pushRegister(int register) throws IOException
    {
        pushType(4).writeUI8(register);
        action(150);
    }

    public void push(boolean value) throws IOException
    {
        pushType(5).writeUI8(value ? 1 : 0);
        action(150);
    }

    public void pushDouble(double value) throws IOException
    {
        pushType(6).writeDouble(value);
        action(150);
    }

    public void push(int value) throws IOException
    {
        pushType(7).writeSI32(value);
        action(150);
    }

    public void pushConstant(int index) throws IOException
    {
        // Index 255 still fits type 8, while index 300 takes type 9 and two bytes.
        if (index < 256)
        {
            pushType(8).writeUI8(index);
        }
        else
        {
            pushType(9).writeUI16(index);
        }
        action(150);
    }

    // Writes the action, whose data ends with the 16-bit size of the body that follows it.
    protected ActionHandler nested(DataOutput d, int code) throws IOException
    {
        // Placeholder for the body size, filled in by the nested collector's end().
        d.writeUI16(0);
        action(code);
        // size() - 2 is where the placeholder just landed, since it ends the action.
        return new DataCollector(this, size() - 2);
    }

    public ActionHandler withBlock() throws IOException
    {
        return nested(begin(), 148);
    }

    public ActionHandler defineFunction(String name, String[] params) throws IOException
    {
        DataOutput d = begin();
        d.writeString(name, encoding);
        d.writeUI16(params.length);
        for (int i = 0; i < params.length; i++)
        {
            d.writeString(params[i], encoding);
        }
        return nested(d, 155);
    }

    public ActionHandler defineFunction2(String name, int registerCount, int flags, String[] params, int[] registers) throws IOException
    {
        DataOutput d = begin();
        d.writeString(name, encoding);
        d.writeUI16(params.length);
        d.writeUI8(registerCount);
        d.writeUI16(flags);
        for (int i = 0; i < params.length; i++)
        {
            // registers[i] is written before params[i]; a shorter registers array throws
            // ArrayIndexOutOfBoundsException.
            d.writeUI8(registers[i]);
            d.writeString(params[i], encoding);
        }
        return nested(d, 142);
    }

    public TryBlock beginTry(String catchName) throws IOException
    {
        return beginTry(catchName, 0);
    }

    public TryBlock beginTryWithRegister(int catchRegister) throws IOException
    {
        return beginTry(null, catchRegister);
    }

    // ActionTry: flags, the three body sizes, the catch name or register; the bodies follow.
    protected TryBlock beginTry(String catchName, int catchRegister) throws IOException
    {
        DataOutput d = begin();
        // The flags byte and the three body sizes stay zero until close() and the end() of each
        // body patch them.
        d.writeUI8(0);
        d.writeUI16(0);
        d.writeUI16(0);
        d.writeUI16(0);
        if (catchName != null)
        {
            d.writeString(catchName, encoding);
        }
        else
        {
            d.writeUI8(catchRegister);
        }
        action(143);
        // Position of the flags byte, found by going back one payload length from the end of the
        // action; the sizes follow at start + 1, start + 3 and start + 5.
        final int start = size() - (int) d.getBytesWritten();
        // Flag 4 marks a catch that is held in a register.
        final int register = catchName == null ? 4 : 0;
        return new TryBlock() {
            int flags = register;

            public ActionHandler tryBody()
            {
                // Each call makes a new collector whose end() sets its size and appends it to this
                // block, so end the try, catch and finally bodies in that order and before writing
                // other actions here.
                return new DataCollector(DataCollector.this, start + 1);
            }

            public ActionHandler catchBody()
            {
                // Marks a catch part as present; a register catch with all three parts gives flags
                // of 4 | 1 | 2 = 7.
                flags |= 1;
                return new DataCollector(DataCollector.this, start + 3);
            }

            public ActionHandler finallyBody()
            {
                flags |= 2;
                return new DataCollector(DataCollector.this, start + 5);
            }

            public void close()
            {
                // Queued as an 8-bit patch in this block and written only when this block ends;
                // the flags value is copied now, so bodies asked for after close() are not
                // recorded.
                fix(null, start, flags, 3);
            }
        };
    }
}
