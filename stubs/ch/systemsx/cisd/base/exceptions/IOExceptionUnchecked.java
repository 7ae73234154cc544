// Stand-in for the maker's base library, which is not taken from a registry here: only what this
// project calls. See README.md.
package ch.systemsx.cisd.base.exceptions;

import java.io.IOException;

/**
 * An unchecked exception that carries an {@link IOException} as its cause.
 */
public class IOExceptionUnchecked extends CheckedExceptionTunnel
{
    private static final long serialVersionUID = 1L;

    public IOExceptionUnchecked(final IOException cause)
    {
        super(cause);
    }
}
