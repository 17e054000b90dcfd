/*
 * Decodes a byte stream of actions into calls on an ActionHandler. parseStream records the stream
 * start and runs a BlockParser with no length limit. BlockParser reads each opcode and, for
 * opcodes of 0x80 and above, a 16-bit payload length. Before each action it emits a label holding
 * the zero-padded offset, then dispatches to a handler method. Nested bodies (functions, try
 * sections, with blocks) are parsed by new BlockParsers over the same input, using the child
 * handler returned by the parent handler. Wait-for-frame skip counts become generated labels,
 * emitted once that many actions have passed.
 */
package app.image;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public class TagParser implements SwfConstants {

  private static class PendingLabel {
    /**
     * Number of further actions to pass before the label is emitted; it becomes -1 once emitted.
     */
    public int remaining;
    public String label;
    public PendingLabel(int remaining, String label) {
      this.remaining = remaining;
      this.label = label;
    }
  }

  private class BlockParser implements SwfConstants {
    private ActionHandler handler;
    private int length;
    private DataInput input;
    private int baseOffset;
    private int version;
    /**
     * Strings are read as UTF-8 for version 6 and above and as US-ASCII below that.
     */
    protected String encoding = "UTF-8";
    private int labelCounter = 0;
    private Vector labels;

    /**
     * length -1 means no byte limit, so the block runs until an end action. baseOffset is the
     * input position when the parser is created.
     */
    BlockParser(ActionHandler handler, int length, DataInput input, int version) {
      this.handler = handler;
      this.length = length;
      this.input = input;
      this.baseOffset = (int) input.getBytesRead();
      this.version = version;
      if (version < 6) encoding = "US-ASCII";
    }

    /**
     * Generated names count up from "0" per parser. delta is the skip count read from the
     * wait-for-frame action.
     */
    private String newLabel(int delta) {
      if (labels == null) labels = new Vector();
      PendingLabel pl = new PendingLabel(delta, "" + (labelCounter++));
      labels.addElement(pl);
      return pl.label; // return generated label name
    }

    // Offset relative to the start of the parsed data, zero-padded to four digits
    private String formatOffset(int offset) {
      // Example: with startOffset 10, baseOffset 30 and offset 5, the result is 25, padded to
      // "0025". Values of five digits or more are not shortened. Jump targets use the same form,
      // so they match these labels.
      String s = Integer.toString(offset + baseOffset - TagParser.this.startOffset);
      if (s.length() < 4) s = "0000".substring(0, 4 - s.length()) + s;
      return s;
    }

    // Emits every pending label whose countdown has reached zero, counts down the others
    private void tickLabels() throws IOException {
      // Trace for a skip count of 2 set at action A: the count becomes 1 before B and 0 before C,
      // and the label is emitted before D, just past the two skipped actions.
      if (labels == null || labels.isEmpty()) return;
      Enumeration enumeration = labels.elements();
      while (enumeration.hasMoreElements()) {
        PendingLabel pl = (PendingLabel) enumeration.nextElement();
        if (pl.remaining == 0) {
          handler.label(pl.label);
          pl.remaining = -1; // emitted once: below zero it never counts down to zero again
        } else {
          pl.remaining--;
        }
      }
    }

    void parse() throws IOException {
      int offset, opcode, length;
      boolean ended = false;
try {
      // A nested block stops once its byte count is consumed; a top-level block stops only at an
      // end action.
      while (((offset = (int) this.input.getBytesRead() - baseOffset) < this.length
            || this.length < 0)) {
        opcode = this.input.readUnsignedByte();

        // Opcodes below 0x80 have no payload and no length field.
        length = opcode < 0x80 ? 0 : this.input.readUnsignedShort();
        // Pending generated labels come before the offset label at the same position.
        tickLabels();
        handler.label(formatOffset(offset));
        switch (opcode) {
          case 0:
              handler.end();
              ended = true;
            break;
          case 4:
            handler.nextFrame();
            break;
          case 5:
            handler.prevFrame();
            break;
          case 6:
            handler.play();
            break;
          case 7:
            handler.stop();
            break;
          case 8:
            handler.toggleQuality();
            break;
          case 9:
            handler.stopSounds();
            break;
          case 10:
            handler.add();
            break;
          case 11:
            handler.subtract();
            break;
          case 12:
            handler.multiply();
            break;
          case 13:
            handler.divide();
            break;
          case 14:
            handler.equal();
            break;
          case 15:
            handler.less();
            break;
          case 16:
            handler.logicalAnd();
            break;
          case 17:
            handler.logicalOr();
            break;
          case 18:
            handler.logicalNot();
            break;
          case 19:
            handler.stringEquals();
            break;
          case 20:
            handler.stringLength();
            break;
          case 21:
            handler.stringExtract();
            break;
          case 23:
            handler.pop();
            break;
          case 24:
            handler.toInteger();
            break;
          case 28:
            handler.getVariable();
            break;
          case 29:
            handler.setVariable();
            break;
          case 32:
            handler.setTarget2();
            break;
          case 33:
            handler.stringAdd();
            break;
          case 34:
            handler.getProperty();
            break;
          case 35:
            handler.setProperty();
            break;
          case 36:
            handler.cloneSprite();
            break;
          case 37:
            handler.removeSprite();
            break;
          case 38:
            handler.trace();
            break;
          case 39:
            handler.startDrag();
            break;
          case 40:
            handler.endDrag();
            break;
          case 41:
            handler.stringLess();
            break;
          case 42:
            handler.throwValue();
            break;
          case 43:
            handler.castOp();
            break;
          case 44:
            handler.implementsOp();
            break;
          case 48:
            handler.randomNumber();
            break;
          case 49:
            handler.mbStringLength();
            break;
          case 50:
            handler.charToAscii();
            break;
          case 51:
            handler.asciiToChar();
            break;
          case 52:
            handler.getTime();
            break;
          case 53:
            handler.mbStringExtract();
            break;
          case 54:
            handler.mbCharToAscii();
            break;
          case 55:
            handler.mbAsciiToChar();
            break;
          case 58:
            handler.delete();
            break;
          case 59:
            handler.delete2();
            break;
          case 60:
            handler.defineLocal();
            break;
          case 61:
            handler.callFunction();
            break;
          case 62:
            handler.returnValue();
            break;
          case 63:
            handler.modulo();
            break;
          case 64:
            handler.newObject();
            break;
          case 65:
            handler.defineLocal2();
            break;
          case 66:
            handler.initArray();
            break;
          case 67:
            handler.initObject();
            break;
          case 68:
            handler.typeOf();
            break;
          case 69:
            handler.targetPath();
            break;
          case 70:
            handler.enumerate();
            break;
          case 71:
            handler.add2();
            break;
          case 72:
            handler.less2();
            break;
          case 73:
            handler.equals2();
            break;
          case 74:
            handler.toNumber();
            break;
          case 75:
            handler.convertToString();
            break;
          case 76:
            handler.pushDuplicate();
            break;
          case 77:
            handler.stackSwap();
            break;
          case 78:
            handler.getMember();
            break;
          case 79:
            handler.setMember();
            break;
          case 80:
            handler.increment();
            break;
          case 81:
            handler.decrement();
            break;
          case 82:
            handler.callMethod();
            break;
          case 83:
            handler.newMethod();
            break;
          case 84:
            handler.instanceOf();
            break;
          case 85:
            handler.enumerate2();
            break;
          case 96:
            handler.bitAnd();
            break;
          case 97:
            handler.bitOr();
            break;
          case 98:
            handler.bitXor();
            break;
          case 99:
            handler.bitLShift();
            break;
          case 100:
            handler.bitRShift();
            break;
          case 101:
            handler.bitURShift();
            break;
          case 102:
            handler.strictEquals();
            break;
          case 103:
            handler.greater();
            break;
          case 104:
            handler.stringGreater();
            break;
          case 105:
            handler.extendsClass();
            break;
          case 129:
            // Each payload case below reads exactly the fields of its action, so the next opcode
            // starts right after them.
            handler.gotoFrame(this.input.readUnsignedShort());
            break;
          case 131:
            handler.getURL(this.input.readString(encoding), this.input.readString(encoding));
            break;
          case 135:
            handler.storeRegister(this.input.readUnsignedByte());
            break;
          case 136:
            readDictionary(input);
            break;
          case 138:
            // Reads the frame number, then turns the skip count into a pending label.
            handler.waitForFrame(this.input.readUnsignedShort(), newLabel(this.input.readUnsignedByte()));
            break;
          case 139:
            handler.setTarget(this.input.readString(encoding));
            break;
          case 140:
            handler.goToLabel(this.input.readString(encoding));
            break;
          case 141:
            handler.waitForFrame2(newLabel(this.input.readUnsignedByte()));
            break;
          case 142:
            readFunctionRegs(input);
            break;
          case 143:
            readDefinitionBlock(input);
            break;
          case 148:
            readSubBlock(input);
            break;
          case 150:
            readPushValues(length, input);
            break;
          case 153:
            // The target is relative to the end of this 5-byte action (opcode, length, offset). At
            // offset 20 with a branch of -10, the target is 15, shifted by the base and start
            // offsets in formatOffset.
            handler.jump(formatOffset(offset + 5 + input.readShort()));
            break;
          case 154:
            readTypeFlags(this.input.readUnsignedByte());
            break;
          case 155:
            readFunctionDef(input);
            break;
          case 157:
            handler.ifJump(formatOffset(offset + 5 + input.readShort()));
            break;
          case 158:
            handler.call();
            break;
          case 159:
            // Only the lowest bit of the first payload byte is passed on; the rest of the payload
            // is consumed and dropped.
            handler.gotoFrame2((this.input.readBytes(length)[0] & 1) != 0);
            break;
          default:
            // Unlisted opcodes are forwarded with their raw payload, which is empty when the
            // opcode is below 0x80.
            handler.rawAction(opcode, this.input.readBytes(length));
            break;
        }
        // The end action stops the block even when bytes remain within its length.
        if (opcode == 0x00) break;
      }
      // A block that ran out of bytes without an end action still gets one last label tick and an
      // end call, so every handler sees end exactly once.
      if (!ended) {
        tickLabels();
        handler.end();
      }
} catch (Exception e) {
  // Every failure, including runtime exceptions from the handler, leaves as an IOException with
  // the original message text.
  throw new IOException(e.toString());
}
    }

    /**
     * The header is a flags byte, the try, catch and finally lengths, then either a register byte
     * (flag bit 4) or a name. The sections follow in that order, each parsed by its own nested
     * parser.
     */
    private void readDefinitionBlock(DataInput input) throws IOException {
      int flags = input.readUnsignedByte();
      int mainLength = input.readUnsignedShort();
      int firstLength = input.readUnsignedShort();
      int secondLength = input.readUnsignedShort();
      String name = null; int id = -1;
      if ((flags & 4) != 0) id = input.readUnsignedByte();
      else name = input.readString(encoding);
      // id stays -1 when a name was read, which selects the named form.
      ActionHandler.TryBlock block = id < 0
            ? handler.beginTry(name)
            : handler.beginTryWithRegister(id);
      ActionHandler body = block.tryBody();
      new BlockParser(body, mainLength, input, version).parse();
      // The catch section is present only with flag bit 1 and the finally section only with bit 2.
      // A missing section takes no bytes.
      if ((flags & 1) != 0) {
        body = block.catchBody();
        new BlockParser(body, firstLength, input, version).parse();
      }
      if ((flags & 2) != 0) {
        body = block.finallyBody();
        new BlockParser(body, secondLength, input, version).parse();
      }
      // Closed only after all present sections are parsed.
      block.close();
    }

    private void readSubBlock(DataInput input) throws IOException {
      int length = input.readUnsignedShort();
      // The with-block body is parsed from the handler returned here, over the next length bytes.
      ActionHandler body = handler.withBlock();
      new BlockParser(body, length, input, version).parse();
    }

    /**
     * Layout: name, argument count, argument names, body length, then the body.
     */
    private void readFunctionDef(DataInput input) throws IOException {
      String name = input.readString(encoding);
      String[] args = new String[input.readUnsignedShort()];
      for (int i = 0; i < args.length; i++) {
        args[i] = input.readString(encoding);
      }
      int length = input.readUnsignedShort();
      ActionHandler body = handler.defineFunction(name, args);
      new BlockParser(body, length, input, version).parse();
    }

    /**
     * Layout: name, parameter count, register count, 16-bit flags, then a register byte before
     * each parameter name, then the body length and body.
     */
    private void readFunctionRegs(DataInput input) throws IOException {
      String name = input.readString(encoding);
      int numParams = input.readUnsignedShort();
      int registerCount = input.readUnsignedByte();
      int flags = input.readUnsignedShort();
      String[] params = new String[numParams];
      int[] registers = new int[numParams];
      for (int i = 0; i < params.length; i++) {
        registers[i] = input.readUnsignedByte();
        params[i] = input.readString(encoding);
      }
      int actionLength = input.readUnsignedShort();
      ActionHandler body = handler.defineFunction2(name, registerCount, flags,
          params, registers);
      new BlockParser(body, actionLength, input, version).parse();
    }

    private void readDictionary(DataInput input) throws IOException {
      // A 16-bit count followed by that many strings, passed on as one array.
      String[] dict = new String[input.readUnsignedShort()];
      for (int i = 0; i < dict.length; i++) {
        dict[i] = input.readString(encoding);
      }
      handler.constantPool(dict);
    }

    private void readTypeFlags(int flags)
        throws IOException {

      // Low two bits give the register number. The high nibble is mapped to a code: 0x80 to 3,
      // 0x40 to 1, 0xC0 to 4, anything else to 0. Bits 2 and 3 are ignored. For example, flags
      // 0x81 gives number 1 and code 3.
      int registerNumber = flags & 0x03;
      int registerType = flags & 0xF0;
      int registerValue;
      switch (registerType) {
        case 0x80:
          registerValue = 3;
          break;
        case 0x40:
          registerValue = 1;
          break;
        case 0xC0:
          registerValue = 4;
          break;
        default:
          registerValue = 0;
          break;
      }
      handler.getURL2(registerNumber, registerValue);
    }

    private void readPushValues(int length, DataInput input) throws IOException {
      int start = (int) input.getBytesRead();
      // Reads typed values until length payload bytes are consumed, measured from this method's
      // start, so one push action can carry several values.
      while (input.getBytesRead() - start < length) {
        int valueType = input.readUnsignedByte();
        switch (valueType) {
        /* String Constant */
          case 0x00:
            handler.push(input.readString(encoding));
            break;
        /* Float */
          case 0x01:
            handler.pushFloat(input.readFloat());
            break;
        /* Null */
          case 0x02:
            handler.pushNull();
            break;
        /* Undefined */
          case 0x03:
            handler.pushUndefined();
            break;
        /* Register number */
          case 0x04:
            handler.pushRegister(input.readUnsignedByte());
            break;
        /* Boolean */
          case 0x05:
            handler.push(input.readUnsignedByte() != 0);
            break;
        /* Double */
          case 0x06:
            handler.pushDouble(input.readDouble());
            break;
        /* Integer  */
          case 0x07:
            handler.push(input.readInt());
            break;
        /* Constant8 */
          case 0x08:
            handler.pushConstant(input.readUnsignedByte());
            break;
        /* Constant16 */
          case 0x09:
            handler.pushConstant(input.readUnsignedShort());
            break;
        }
      }
    }

  }

  protected ActionHandler handler;

  protected int version;

  /**
   * Input position at the start of parseStream; formatOffset in every nested parser subtracts it.
   */
  protected int startOffset;

  public TagParser(ActionHandler handler, int version) {
    this.handler = handler;
    this.version = version;
  }

  /**
   * Wraps the bytes in a DataInput starting at position 0.
   */
  public synchronized void parse(byte[] data) throws IOException {
    parseStream(new DataInput(data));
  }

  /**
   * Synchronized because startOffset is per-call state on this shared instance and is read
   * throughout the nested parse.
   */
  public synchronized void parseStream(DataInput input) throws IOException {
startOffset = (int) input.getBytesRead();
    BlockParser blockParser = new BlockParser(handler, -1, input, this.version);
    blockParser.parse();
  }

}
