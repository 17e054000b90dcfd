/*
 * Declares one call per action kind, so that whatever reads or builds actions can drive any
 * handler; DataCollector is the handler here that encodes them. Calls without arguments stand for
 * actions with no data of their own, and the others carry their operands. Branch targets are
 * passed as label names and resolved only when the block ends. With, function and try blocks
 * return a nested handler for their bodies, and each body must be ended before its enclosing block
 * goes on, because DataCollector appends a body to its parent at end(). Labels are local to the
 * handler that defines them.
 */
package app.image;

import java.io.IOException;

/**
 * One block of actions. TagParser calls these in the order of the actions read, and DataCollector
 * writes them. Labels name byte positions: jump, ifJump and waitForFrame refer to them.
 */
public interface ActionHandler
{
    /**
     * The bodies of one try block, each written up to its end().
     */
    public interface TryBlock
    {
        /**
         * Body run first; in DataCollector its end() fills the first of the three size fields of
         * the try action.
         */
        public ActionHandler tryBody() throws IOException;

        /**
         * Asking for it marks the block as having a catch part; if it is never asked for, its size
         * stays 0.
         */
        public ActionHandler catchBody() throws IOException;

        /**
         * Works like catchBody, but for the finally part and the third size field.
         */
        public ActionHandler finallyBody() throws IOException;

        /**
         * Records the final flags; call it before the enclosing block's end(), since that is where
         * DataCollector patches them in.
         */
        public void close() throws IOException;
    }

    /**
     * Finishes the block: a top-level DataCollector adds the end action, while a nested one copies
     * its bytes into its parent.
     */
    public void end() throws IOException;

    /**
     * Writes a whole block of action bytes, its end included, and ends this block.
     */
    public void writeBytes(byte[] bytes) throws IOException;

    /**
     * Writes an action by its code; DataCollector keeps the data only for codes 0x80 and up.
     */
    public void rawAction(int code, byte[] data) throws IOException;

    /**
     * Marks the current position; set it in the same handler as the jumps that name it, and before
     * end().
     */
    public void label(String label) throws IOException;

    /**
     * The actions from here through call() carry no data of their own.
     */
    public void nextFrame() throws IOException;
    public void prevFrame() throws IOException;
    public void play() throws IOException;
    public void stop() throws IOException;
    public void toggleQuality() throws IOException;
    public void stopSounds() throws IOException;
    public void add() throws IOException;
    public void subtract() throws IOException;
    public void multiply() throws IOException;
    public void divide() throws IOException;
    public void equal() throws IOException;
    public void less() throws IOException;
    public void logicalAnd() throws IOException;
    public void logicalOr() throws IOException;
    public void logicalNot() throws IOException;
    public void stringEquals() throws IOException;
    public void stringLength() throws IOException;
    public void stringExtract() throws IOException;
    public void pop() throws IOException;
    public void toInteger() throws IOException;
    public void getVariable() throws IOException;
    public void setVariable() throws IOException;
    public void setTarget2() throws IOException;
    public void stringAdd() throws IOException;
    public void getProperty() throws IOException;
    public void setProperty() throws IOException;
    public void cloneSprite() throws IOException;
    public void removeSprite() throws IOException;
    public void trace() throws IOException;
    public void startDrag() throws IOException;
    public void endDrag() throws IOException;
    public void stringLess() throws IOException;
    public void throwValue() throws IOException;
    public void castOp() throws IOException;
    public void implementsOp() throws IOException;
    public void randomNumber() throws IOException;
    public void mbStringLength() throws IOException;
    public void charToAscii() throws IOException;
    public void asciiToChar() throws IOException;
    public void getTime() throws IOException;
    public void mbStringExtract() throws IOException;
    public void mbCharToAscii() throws IOException;
    public void mbAsciiToChar() throws IOException;
    public void delete() throws IOException;
    public void delete2() throws IOException;
    public void defineLocal() throws IOException;
    public void callFunction() throws IOException;
    public void returnValue() throws IOException;
    public void modulo() throws IOException;
    public void newObject() throws IOException;
    public void defineLocal2() throws IOException;
    public void initArray() throws IOException;
    public void initObject() throws IOException;
    public void typeOf() throws IOException;
    public void targetPath() throws IOException;
    public void enumerate() throws IOException;
    public void add2() throws IOException;
    public void less2() throws IOException;
    public void equals2() throws IOException;
    public void toNumber() throws IOException;
    public void convertToString() throws IOException;
    public void pushDuplicate() throws IOException;
    public void stackSwap() throws IOException;
    public void getMember() throws IOException;
    public void setMember() throws IOException;
    public void increment() throws IOException;
    public void decrement() throws IOException;
    public void callMethod() throws IOException;
    public void newMethod() throws IOException;
    public void instanceOf() throws IOException;
    public void enumerate2() throws IOException;
    public void bitAnd() throws IOException;
    public void bitOr() throws IOException;
    public void bitXor() throws IOException;
    public void bitLShift() throws IOException;
    public void bitRShift() throws IOException;
    public void bitURShift() throws IOException;
    public void strictEquals() throws IOException;
    public void greater() throws IOException;
    public void stringGreater() throws IOException;
    public void extendsClass() throws IOException;
    public void call() throws IOException;

    /**
     * Actions from here to gotoFrame2 carry operands that DataCollector writes as the action's
     * payload.
     */
    public void gotoFrame(int frame) throws IOException;
    public void getURL(String url, String target) throws IOException;
    public void storeRegister(int register) throws IOException;
    /**
     * The strings are stored in order, so pushConstant refers to them by their index in this
     * array.
     */
    public void constantPool(String[] constants) throws IOException;
    /**
     * The label marks where skipping stops; DataCollector turns it into a count of actions, not
     * bytes.
     */
    public void waitForFrame(int frame, String jumpLabel) throws IOException;
    public void setTarget(String target) throws IOException;
    public void goToLabel(String label) throws IOException;
    public void waitForFrame2(String jumpLabel) throws IOException;
    /**
     * The target can be a label set before or after this call; DataCollector writes a signed
     * 16-bit offset counted from the end of this action.
     */
    public void jump(String jumpLabel) throws IOException;
    public void ifJump(String jumpLabel) throws IOException;
    /**
     * In DataCollector, loadMode 1, 3 and 4 set the top bits of the flags byte, and other values
     * add none.
     */
    public void getURL2(int sendVarsMethod, int loadMode) throws IOException;
    public void gotoFrame2(boolean play) throws IOException;

    /**
     * Each push call writes one value of one type; the overloads choose the type from the Java
     * argument.
     */
    public void push(String value) throws IOException;
    public void pushFloat(float value) throws IOException;
    public void pushNull() throws IOException;
    public void pushUndefined() throws IOException;
    public void pushRegister(int register) throws IOException;
    public void push(boolean value) throws IOException;
    public void pushDouble(double value) throws IOException;
    public void push(int value) throws IOException;
    /**
     * Index into the constant pool; DataCollector writes it in one byte below 256 and in two bytes
     * from 256.
     */
    public void pushConstant(int index) throws IOException;

    /**
     * catchName holds the caught value by name, whereas beginTryWithRegister holds it in a
     * register.
     */
    public TryBlock beginTry(String catchName) throws IOException;
    public TryBlock beginTryWithRegister(int catchRegister) throws IOException;
    /**
     * The returned handler takes the body; end it before any further action on this handler.
     */
    public ActionHandler withBlock() throws IOException;
    public ActionHandler defineFunction(String name, String[] params) throws IOException;
    /**
     * registers gives the register for each param in order, so it needs at least params.length
     * entries.
     */
    public ActionHandler defineFunction2(String name, int registerCount, int flags, String[] params, int[] registers) throws IOException;
}
