package com.talsafen.content.engine;

/**
 * Failure of the store billing service (not initialised, no answer, store error).
 */
public class InAppBillingException extends Exception
{
    private static final long serialVersionUID = 1L;

    public InAppBillingException(String message)
    {
        super(message);
    }

    public InAppBillingException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
