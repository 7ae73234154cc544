package ch.ethz.cisd.hotdeploy;

/**
 * The name and version of this library, as the build writes them into the jar's manifest.
 */
enum BuildAndEnvironmentInfo
{
    INSTANCE;

    private final Package pkg = BuildAndEnvironmentInfo.class.getPackage();

    /** Returns the implementation title, or the package name where there is no jar manifest. */
    String getApplicationName()
    {
        final String title = pkg.getImplementationTitle();
        return (title == null) ? pkg.getName() : title;
    }

    /** Returns the implementation version, or "unknown" where there is no jar manifest. */
    String getFullVersion()
    {
        final String version = pkg.getImplementationVersion();
        return (version == null) ? "unknown" : version;
    }
}
