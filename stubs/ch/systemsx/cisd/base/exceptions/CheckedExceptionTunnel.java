// Stand-in for the maker's base library, which is not taken from a registry here: only what this
// project calls. See README.md.
package ch.systemsx.cisd.base.exceptions;

import java.io.IOException;

/**
 * An unchecked exception that carries a checked exception as its cause.
 */
public class CheckedExceptionTunnel extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public CheckedExceptionTunnel(final Throwable cause)
    {
        super(cause);
    }

    /**
     * Returns <var>throwable</var> itself if it is unchecked, an {@link IOExceptionUnchecked} for an
     * {@link IOException} and a {@link CheckedExceptionTunnel} for anything else.
     */
    public static RuntimeException wrapIfNecessary(final Throwable throwable)
    {
        if (throwable instanceof RuntimeException)
        {
            return (RuntimeException) throwable;
        }
        if (throwable instanceof IOException)
        {
            return new IOExceptionUnchecked((IOException) throwable);
        }
        return new CheckedExceptionTunnel(throwable);
    }
}
