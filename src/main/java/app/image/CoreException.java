/*
 * Unchecked exception for this package's failures, optionally carrying a reason message.
 */
package app.image;

public class CoreException extends RuntimeException
{
    public CoreException()
    {
    }
    
    public CoreException(String reason)
    {
        super(reason);
    }
}
