package com.zoho.delta.agent;

/** Exception class in which contains various error codes and respective exception to be raised while using Delta Agent client library
 */
public class DeltaAgentException extends RuntimeException
{

	private static final long serialVersionUID = 78097555L;

	// Error codes and reasons range from 10001-10009
	/** Error code to be raised when no certificates are available in delta agent keystore */
	public static final int VALID_CERTIFICATE_NOT_AVAILABLE_IN_KEYSTORE = 10001;
	/** Error code to be raised when invalid patch is downloaded from resource */
	public static final int FILENAME_EXTENSION_MISMATCH = 10002;
	/** Error code to be raised when max attempt made to download patch reach */
	public static final int PATCH_DOWNLOAD_RETRY_COUNT_EXCEED = 10003;
	/** Error code to be raised when unable to generate checksum */
	public static final int UNABLE_TO_GENERATE_CHECKSUM = 10004;
	/** Error code to be raised when checksum validation failed */
	public static final int CHECKSUM_VALIDATION_FAILED = 10005;
	/** Error code to be raised when patch integrity verification failed */
	public static final int PATCH_INTEGRITY_VALIDATION_FAILED = 10006;
	/** Error code to be raised when expected patch entry unavailable in patches.props */
	public static final int NO_ENTRY_FOUND_FOR_FILENAME = 10007;
	/** Error code to be raised when Error occurs while initializing Delta Agent */
	public static final int INITIALIZATION_ERROR = 10008;
	/** Error code to be raised when unknown mode used in Agent client library */
	public static final int UNKNOWN_MODE = 10009;
	/** General all time runtime exception */
	public static final int UNDEFINED_ERROR = -1;

	private final int errorCode;
	/**
	 * Kept apart from the superclass message. getMessage and getLocalizedMessage return only this
	 * field, so the cause's text passed to super is never reported through them, and a null
	 * message makes both return null.
	 */
	private final String message;

	/**Construct {@link DeltaAgentException} with {@link Throwable} attribute
	 * @param throwable The root cause of this {@link DeltaAgentException}  
	 */
	public DeltaAgentException(Throwable throwable)
	{
		// Uses UNDEFINED_ERROR with a null message, so the detail is reachable only through
		// getCause().
		this(UNDEFINED_ERROR, null, throwable);
	}

	/**Construct {@link DeltaAgentException} with error code and {@link Throwable} attribute
	 * @param errorCode Error code of this Exception
	 * @param throwable The root cause of this {@link DeltaAgentException}  
	 */
	public DeltaAgentException(int errorCode, Throwable throwable)
	{
		this(errorCode, null, throwable);
	}

	/**Construct {@link DeltaAgentException} with error code and custom message
	 * @param errorCode Error code of this Exception
	 * @param message Message to be displayed for this exception  
	 */
	public DeltaAgentException(int errorCode, String message)
	{
		// No cause is set by this constructor, so getCause() returns null unless initCause is
		// called later.
		this.errorCode = errorCode;
		this.message = message;
	}

	/**Construct {@link DeltaAgentException} with error code, custom message and {@link Throwable} attribute
	 * @param errorCode Error code of this Exception
	 * @param message Message to be displayed for this exception
	 * @param throwable The root cause of this {@link DeltaAgentException}    
	 */
	public DeltaAgentException(int errorCode, String message, Throwable throwable)
	{
		// throwable must be non-null. A null one throws NullPointerException here, including when
		// it comes through the one- and two-argument constructors.
		super(throwable.getMessage(), throwable);
		this.errorCode = errorCode;
		this.message = message;
	}

	/**Specify error code which is associated with this {@link DeltaAgentException}
	 * @return error code  
	 */
	public int getErrorCode()
	{
		return errorCode;
	}

	/**Specify custom message which is associated with this {@link DeltaAgentException}
	 * @return custom message which is associated with this {@link DeltaAgentException}   
	 */
	@Override
	public String getLocalizedMessage()
	{
		return message;
	}

	/**Specify message which is associated with this {@link DeltaAgentException}
	 * @return message which is associated with this {@link DeltaAgentException}  
	 */
	@Override
	public String getMessage()
	{
		return message;
	}
}
