/*
 * Signals malformed compressed data; as an IOException it passes through ordinary I/O error
 * handling.
 */
package app.image;

/**
 * INFLATEのデータに異常があった場合の例外。
 */
public class InflateException extends java.io.IOException {
    private static final long serialVersionUID = 2219632870893641452L;

    /**
     * コンストラクタ
     */
    public InflateException(){
        super();
    }

    /**
     * コンストラクタ
     *
     * @param message 例外メッセージ
     */
    public InflateException(String message){
        super(message);
    }
}
