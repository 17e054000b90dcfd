/*
 * Decodes the code-length section of a dynamic Huffman block as a resumable state machine.
 * decodeLengths reads the three header counts, then the code-length code, then the literal/length
 * and distance lengths, and keeps its place in mode, index and repeatIndex whenever input runs
 * out, so a later call continues where it stopped. Every switch case falls into the next, so with
 * enough input one call runs straight through. After it returns true, getLiteralTable and
 * getDistanceTable split codeLengths into the two tables.
 */
package app.image;

/**
 * 動的ハフマンブロックのコード長をデコードする
 */
class InflateBlock {

    /** コード長を読み込むモード */
    private static final int MODE_HLIT = 0;
    /**
     * Modes follow reading order; each case falls through to the next, and MODE_REPEAT loops back
     * to MODE_LITERALS.
     */
    private static final int MODE_HDIST = 1;
    private static final int MODE_HCLEN = 2;
    private static final int MODE_CODE_LENGTHS = 3;
    private static final int MODE_LITERALS = 4;
    private static final int MODE_REPEAT = 5;

    /** 繰り返しコード(16,17,18)ごとの繰り返し回数の基数 */
    private static final int[] REPEAT_BASE = {3, 3, 11};

    /** 繰り返しコード(16,17,18)ごとの追加bit数 */
    private static final int[] REPEAT_EXTRA_BITS = {2, 3, 7};

    /** 動的ハフマン木を読み込むモード */
    private int mode;

    /** リテラル/長さのコード長の数 */
    private int literalCount;

    /** 距離のコード長の数 */
    private int distanceCount;

    /** コード長ハフマン木のコード長の数 */
    private int codeLengthCount;

    /** トータルのコード長の数(リテラル/長さ+距離) */
    private int num;

    /** 繰り返しコードの種類(0-2) */
    private int repeatIndex;

    /** 直前のコード長 */
    private byte lastLength;

    /**
     * リテラル/長さ+距離のコード長の配列
     */
    private byte[] codeLengths;

    /** 次に書き込むコード長の位置 */
    private int index;

    /** コード長のハフマンデコーダ */
    private HuffmanTable decoder;

    /**
    * コード長ハフマン木の符号長の配列.
    */
    private byte[] codeLengthLengths;

    /**
     * コード長のハフマンデコーダの符号長の順番
     * 仕様書に従って出現順に並べる。[16,17,18,0,8,7,9,6,10,5,11,...,15]
     */
    private static final int[] CODE_LENGTH_ORDER = {
        16, 17, 18, 0, 8, 7, 9, 6, 10, 5,
        11, 4, 12, 3, 13, 2, 14, 1, 15
    };

    /**
     * コンストラクタ
     */
    public InflateBlock() {
    }

    /**
     * 動的ハフマン木のコード長をデコードする
     *
     * @param is ビット入力
     * @return 最後までリテラル/長さ+距離のコード長を読み込んだ場合はtrue
     * @throws InflateException コード長の情報が不正な場合
     */
    public boolean decodeLengths(BitReader2 is)
    throws InflateException {
        // 途中までしか読めなかった場合は次回モードを参照して続きから読み込む
        while (true) {
            // A negative peekBits result means not enough input: bits are dropped only after a
            // successful peek, so returning false leaves the field unread and the next call
            // re-reads it in the saved mode.
            switch (mode) {
                    // リテラル/長さの数(5bit)
                case MODE_HLIT:
                    // 5bit整数を読み込む
                    literalCount = is.peekBits(5);
                    //  ファイル終端なので終了
                    if (literalCount < 0) {
                        return false;
                    }

                    // 257 以上の整数
                    literalCount = literalCount + 257;
                    is.dropBits(5);

                    mode = MODE_HDIST;

                    // 距離の数(5bit)
                case MODE_HDIST:
                    // 5bit整数を読み込む
                    distanceCount = is.peekBits(5);

                    //  ファイル終端なので終了
                    if (distanceCount < 0) {
                        return false;
                    }

                    // 1以上の整数
                    distanceCount = distanceCount + 1;
                    is.dropBits(5);

                    // コード長の数
                    num = literalCount + distanceCount;
                    // Example: raw counts 29 and 29 give 286 and 30, so num is 316, with the
                    // literal lengths first.
                    codeLengths = new byte[num];

                    mode = MODE_HCLEN;

                    // コードの長さを表すコード長の数(4bit+4)
                case MODE_HCLEN:
                    // 4bit整数を読み込む
                    codeLengthCount = is.peekBits(4);
                    //  ファイル終端なので終了
                    if (codeLengthCount < 0) {
                        return false;
                    }
                    // 4 から 19の整数
                    codeLengthCount = codeLengthCount + 4;
                    is.dropBits(4);

                    // A fresh array leaves every symbol not reached in CODE_LENGTH_ORDER at length
                    // 0; with codeLengthCount 4 only symbols 16, 17, 18 and 0 are set.
                    codeLengthLengths = new byte[19];
                    index = 0;

                    mode = MODE_CODE_LENGTHS;

                    // コード長ハフマン木読み込み(3ビット * コード長の数)
                case MODE_CODE_LENGTHS:
                    while (index < codeLengthCount) {
                        //  0-7の8種類の値
                        int bits = is.peekBits(3);
                        if (bits < 0) {
                            return false;
                        }
                        is.dropBits(3);

                        // コード長のハフマンデコーダのコード長を読み取る
                        // 出現順はCODE_LENGTH_ORDERの通りにする
                        codeLengthLengths[CODE_LENGTH_ORDER[index]] = (byte)bits;
                        index++;
                    }

                    // index is reset so it becomes the write position in codeLengths.
                    decoder = new HuffmanTable(codeLengthLengths);
                    codeLengthLengths = null;
                    index = 0;
                    mode = MODE_LITERALS;

                    // リテラル/長さ、距離のコード長読み込み
                case MODE_LITERALS:
                    int length;
                    while (true) {
                        //  コード長ハフマン木で次の符号をデコードする
                        length = decoder.decodeSymbol(is);
                        // True only for 0 to 15; negative results and 16 to 18 have higher bits
                        // set and go to the else branch.
                        if ((length & ~15) == 0) {
                            // 0-15の場合、そのままコード長とする
                            codeLengths[index++] = lastLength = (byte) length;
                            // Ending on a plain length returns true straight away.
                            if (index == num) {
                                return true;
                            }
                        } else {
                            // A negative symbol is a short read: return false and retry in this
                            // mode.
                            if (length < 0) {
                                return false;
                            }

                            // Symbol 16 copies lastLength, which does not exist yet at index 0, so
                            // that case is rejected.
                            if (length >= 17) {
                                // 17か18の場合、0を繰り返す
                                lastLength = 0; // zero
                            } else if (index == 0) {
                                throw new InflateException();
                            }
                            break;
                        }
                    }
                    // Maps symbols 16, 17 and 18 to 0, 1 and 2 for the REPEAT_BASE and
                    // REPEAT_EXTRA_BITS lookups.
                    repeatIndex = length - 16;
                    mode = MODE_REPEAT;

                    // 繰返し数を読み込む
                case MODE_REPEAT:
                    // The constant-true condition lets the compiler treat length as definitely
                    // assigned after the block, which it needs because a resumed call enters this
                    // case directly.
                    if (true) {
                        int bits = REPEAT_EXTRA_BITS[repeatIndex];
                        length = is.peekBits(bits);
                        if (length < 0) {
                            return false;
                        }

                        is.dropBits(bits);
                    }
                    // Ranges: 16 gives 3 to 6 copies, 17 gives 3 to 10, 18 gives 11 to 138; symbol
                    // 18 with extra value 5 writes 16 zeros.
                    length += REPEAT_BASE[repeatIndex];
                    // Checked before writing, so an overrunning repeat never partly fills
                    // codeLengths.
                    if (index + length > num) {
                        throw new InflateException();
                    }
                    while (length-- > 0) {
                        codeLengths[index++] = lastLength;
                    }

                    if (index == num) {
                        return true;
                    }
                    mode = MODE_LITERALS;
            }
        }
    }

    /**
     * リテラル/長さのハフマン木のハフマンデコーダを返す
     *
     * @return リテラル/長さのハフマンデコーダ
     * @throws InflateException リテラル/長さのハフマン木に異常があった場合
     */
    public HuffmanTable getLiteralTable()
    throws InflateException {
        // Meaningful only after decodeLengths has returned true; takes the first literalCount
        // entries of the shared array.
        byte[] lengths = new byte[literalCount];
        System.arraycopy(
            codeLengths, 0, lengths, 0, literalCount);
        return new HuffmanTable(lengths);
    }

    /**
     * 距離のハフマン木のハフマンデコーダを返す
     *
     * @return 距離のハフマンデコーダ
     * @throws InflateException 距離のハフマン木に異常があった場合
     */
    public HuffmanTable getDistanceTable()
    throws InflateException {
        byte[] lengths = new byte[distanceCount];
        // Distance lengths follow the literal ones, e.g. entries 286 to 315 when literalCount is
        // 286.
        System.arraycopy(codeLengths, literalCount, lengths, 0, distanceCount);
        return new HuffmanTable(lengths);
    }
}
