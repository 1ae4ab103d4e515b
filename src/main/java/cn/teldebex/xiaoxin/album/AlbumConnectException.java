package cn.teldebex.xiaoxin.album;

/**
 * Checked exception, so every AlbumApi and JsonBuilder caller must catch or declare it. The cause
 * constructors keep the underlying failure in the stack trace.
 */
public class AlbumConnectException extends Exception {
	/**
	 * Fixed value, so serialized instances stay compatible as long as the class shape is
	 * unchanged.
	 */
	private static final long serialVersionUID = 1L;
	
/**
	   * Constructs a new {@code AlbumConnectException} that includes the current stack
	   * trace.
	   */
	  public AlbumConnectException() {
	    super();
	  }

	  /**
	   * Constructs a new {@code  AlbumConnectException} with the current stack trace
	   * and the specified detail message.
	   * 
	   * @param detailMessage
	   *            the detail message for this exception.
	   * @param throwable
	   * 			   the exception 
	   */
	  public AlbumConnectException(String detailMessage, Throwable throwable) {
	    super(detailMessage, throwable);
	  }

	  /**
	   * Constructs a new {@code  AlbumConnectException} with the current stack trace
	   * and the specified detail message.
	   * 
	   * @param detailMessage
	   *            the detail message for this exception.
	   */
	  public AlbumConnectException(String detailMessage) {
	    super(detailMessage);
	  }

	  /**
	   * Constructs a new {@code  AlbumConnectException} with the current stack trace
	   * and the specified cause.
	   * 
	   * @param throwable
	   *            the exception 
	   */
	  public AlbumConnectException(Throwable throwable) {
	    super(throwable);
	  }
}
