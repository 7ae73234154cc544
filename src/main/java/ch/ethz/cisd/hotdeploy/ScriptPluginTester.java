package ch.ethz.cisd.hotdeploy;

import ch.ethz.cisd.compile.SimpleJavaCompiler;
import ch.systemsx.cisd.base.exceptions.CheckedExceptionTunnel;
import ch.systemsx.cisd.base.exceptions.IOExceptionUnchecked;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.tools.Diagnostic;
import javax.tools.JavaFileObject;

import org.apache.commons.io.FileUtils;

/**
 * Can be used to compile and load plugins written as scripts. Scripts are compiled to a temp
 * directory and can be loaded as a plug-in. To compile and load the plugins, it is possible to use
 * on of the <code>tryCompileAndLoadFrom*</code> or <code>tryCompileAndCreateFrom*</code> methods or
 * to use one of the <code>compile*</code> methods combined with the <code>tryLoadPlugin</code>
 * method. Creation of the plugin can be done with {@link PluginTester#tryCreatePlugin(Class, Object...) getPluginTester().tryCreatePlugin(...)}.
 */
public class ScriptPluginTester implements Closeable
{

    /**
     * Holds the temp directory the jar is built from and the log writer that the plugin tester
     * shares; it is closed in close.
     */
    private final SimpleJavaCompiler compiler;

    /**
     * Passed to every PluginTester this instance creates.
     */
    private final boolean requirePluginInfo;

    /**
     * Null until a plugin archive has loaded. Once set, checkTesterNull blocks every compile, add
     * and load call, so an instance builds at most one plugin.
     */
    private PluginTester tester;

    /** Creates a new tester without a plugin. */
    public ScriptPluginTester()
    {
        this(null, false);
    }

    /**
     * Creates a new tester without a plugin. Temporary files are created in the directory
     * <code>tempRootDirectory</code>.
     */
    public ScriptPluginTester(File tempRootDirectory)
    {
        this(tempRootDirectory, false);
    }

    /**
     * Creates a new tester without a plugin.
     * 
     * @param requirePluginInfo If <code>true</code> the plug-in to create must have a
     *            {@link PluginInfo} annotation.
     */
    public ScriptPluginTester(boolean requirePluginInfo)
    {
        this(null, requirePluginInfo);
    }

    /**
     * Creates a new tester without a plugin. Temporary files are created in the directory
     * <code>tempRootDirectory</code>.
     * 
     * @param requirePluginInfo If <code>true</code> the plug-in to create must have a
     *            {@link PluginInfo} annotation.
     */
    public ScriptPluginTester(File tempRootDirectory, boolean requirePluginInfo)
    {
        compiler = new SimpleJavaCompiler(tempRootDirectory);
        this.requirePluginInfo = requirePluginInfo;
    }

    /** Returns the last class name known to the compiler. */
    public String getLastClassName()
    {
        return compiler.getLastClassName();
    }

    /** Returns the compiler options. */
    public List<String> getCompilerOptions()
    {
        return compiler.getCompilerOptions();
    }

    /** Returns all diagnostics gathered during compilation. */
    public List<Diagnostic<? extends JavaFileObject>> getDiagnostics()
    {
        return compiler.getDiagnostics();
    }

    /** Returns an error message containing all errors that occurred during compilation. */
    public String getErrorMessage()
    {
        return compiler.getErrorMessage();
    }

    /**
     * Tries to create a new {@link JavaFileObject} from the given <code>classSource</code>. The
     * name of the class will be computed from the source code.
     * 
     * @return The java file object or <code>null</code> if an error occurred.
     */
    public JavaFileObject tryGetFileObjectFromSourceCode(String classSource)
    {
        return compiler.tryGetFileObjectFromSourceCode(classSource);
    }

    /**
     * Tries to create a new {@link JavaFileObject} from the given <code>classSource</code>. If
     * <code>classNameOrNull</code> is specified it will be used as the name of the file. Otherwise
     * the name of the class will be computed from the source code.
     * 
     * @return The java file object or <code>null</code> if an error occurred.
     */
    public JavaFileObject tryGetFileObjectFromSourceCode(String classNameOrNull, String classSource)
    {
        return compiler.tryGetFileObjectFromSourceCode(classNameOrNull, classSource);
    }

    /**
     * Tries to create a new {@link JavaFileObject} from the given <code>javaFile</code>.
     * 
     * @return The java file object or <code>null</code> if an error occurred.
     */
    public JavaFileObject tryGetFileObjectForFile(File javaFile)
    {
        return compiler.tryGetFileObjectForFile(javaFile);
    }

    /**
     * Returns an iterable container of file objects for all Java files of a given directory.
     * 
     * @param directory The directory to process.
     * @return An iterable file object container suitable as input for
     *         {@link #compile(Iterable)}.
     */
    public Iterable<? extends JavaFileObject> getFileObjectsForDirectory(File directory)
    {
        return compiler.getFileObjectsForDirectory(directory);
    }

    /**
     * Compiles the plugin consisting of files denoted by <code>compilationUnits</code>.
     * <p>
     * Compilation units can be added with {@link #tryGetFileObjectFromSourceCode(String)},
     * {@link #tryGetFileObjectForFile(File)} or {@link #getFileObjectsForDirectory(File)} (for
     * directories) and {@link #addFile(File, String)} or {@link #addContent(InputStream, String)}
     * for non-Java resource files.
     * 
     * @param compilationUnits All files (in the file system) that should be compiled.
     * @return <code>true</code> if the compilation succeeded.
     * @throws IOExceptionUnchecked In case of a 'severe error' during compilation.
     */
    public boolean compile(Iterable<? extends JavaFileObject> compilationUnits)
            throws IOExceptionUnchecked
    {
        // Refused once a plugin has loaded; a loaded tester is never rebuilt from new compilation
        // units.
        checkTesterNull();
        return compiler.compile(compilationUnits);
    }

    /**
     * Compiles the plugin consisting of files denoted by <code>compilationUnits</code>.
     * <p>
     * Compilation units can be added with {@link #tryGetFileObjectFromSourceCode(String)},
     * {@link #tryGetFileObjectForFile(File)} or {@link #getFileObjectsForDirectory(File)} (for
     * directories) and {@link #addFile(File, String)} or {@link #addContent(InputStream, String)}
     * for non-Java resource files.
     * 
     * @param compilationUnits All files (in the file system) that should be compiled.
     * @return <code>true</code> if the compilation succeeded.
     * @throws IOExceptionUnchecked In case of a 'severe error' during compilation.
     */
    public boolean compile(JavaFileObject... compilationUnits) throws IOExceptionUnchecked
    {
        checkTesterNull();
        return compiler.compile(compilationUnits);
    }

    /**
     * Adds <code>sourceFile</code> as content to the currently build java file object plug-in.
     * 
     * @param sourceFile The file containing arbitrary content.
     * @param destPath The relative (POSIX-) path of the file in the plugins jar-file.
     * @throws IOExceptionUnchecked If the content cannot be read.
     */
    public void addFile(File sourceFile, String destPath) throws IOExceptionUnchecked
    {
        // Resources reach the jar only if added before tryLoadPlugin or a tryCompile method builds
        // it; afterwards this throws.
        checkTesterNull();
        compiler.addFile(sourceFile, destPath);
    }

    /**
     * Adds <code>resourceContent</code> as content to the currently build java file object plug-in.
     * 
     * @param resourceContent Content of an arbitrary file.
     * @param relativePath The relative (POSIX-) path of the file in the plugins jar-file.
     * @throws IOExceptionUnchecked If the content cannot be read.
     */
    public void addContent(InputStream resourceContent, String relativePath)
            throws IOExceptionUnchecked
    {
        checkTesterNull();
        compiler.addContent(resourceContent, relativePath);
    }

    /**
     * Tries to load all compiled files as a plug-in and returns a new {@link PluginTester} that
     * allows to verify and load plug-in classes.
     * 
     * @return The plug-in tester or <code>null</code> in case of an error.
     */
    public PluginTester tryLoadPlugin()
    {
        checkTesterNull();

        // The jar is built from the compiler's temp directory as it stands now; a null jar is
        // logged by tryCreatePluginTester.
        File pluginArchive = compiler.tryCreateJar(compiler.getTempDir());
        return tryCreatePluginTester(pluginArchive);
    }

    /**
     * Tries to compile and load all (java) files contained as a directory denoted by
     * <code>sourceDirectory</code>.
     * 
     * @param sourceDirectory A directory containing java files and optionally some additional
     *            resources.
     * @return A plugin tester or <code>null</code> if compilation or loading failed.
     * @throws IOExceptionUnchecked In the case of I/O errors, should always indicate a programming
     *             error and not a user (scripting) error.
     */
    public PluginTester tryCompileAndLoadFromFiles(File sourceDirectory) throws IOExceptionUnchecked
    {
        checkTesterNull();

        Iterable<? extends JavaFileObject> fileObjects = getFileObjectsForDirectory(sourceDirectory);
        // A failed compile returns null before any jar is made; the tester stays null and
        // getErrorMessage and getDiagnostics describe the failure.
        if (compile(fileObjects) == false)
        {
            return null;
        }

        File pluginArchive = compiler.tryCreateJar(compiler.getTempDir());
        return tryCreatePluginTester(pluginArchive);
    }

    /**
     * Compiles and loads the Java files of <code>sourceDirectory</code> (can depend on other
     * classes in the classpath) and returns an instance of the plugin class. The instance that
     * should be of <code>workerInterface</code> is constructed using
     * <code>constructorArguments</code>.
     * 
     * @param sourceDirectory A directory containing java files and optionally some additional
     *            resources.
     * @param workerInterface The interface the instance should implement.
     * @param constructorArguments The argument to be passed to the constructor of the plugin
     *            class when creating a new instance.
     * @return The instance of the plugin class or <code>null</code> on any error (compilation
     *         error, error loading of constructor).
     * @throws IOExceptionUnchecked In the case of I/O errors, should always indicate a programming
     *             error and not a user (scripting) error.
     */
    public <T> T tryCompileAndCreateFromFiles(File sourceDirectory, Class<T> workerInterface,
            Object... constructorArguments) throws IOExceptionUnchecked
    {
        checkTesterNull();

        Iterable<? extends JavaFileObject> fileObjects = getFileObjectsForDirectory(sourceDirectory);
        if (compile(fileObjects) == false)
        {
            return null;
        }

        File pluginArchive = compiler.tryCreateJar(compiler.getTempDir());
        // tryCreatePluginTester stores the tester in the field that the next line uses; null means
        // the jar was missing or invalid, with the reason in the log.
        if (tryCreatePluginTester(pluginArchive) == null)
        {
            return null;
        }

        // May still return null, with the reason appended to the shared log by PluginTester.
        return tester.tryCreatePlugin(workerInterface, constructorArguments);
    }

    /**
     * Compiles and loads the source code of <code>workerSourceCode</code> (can depend on other
     * classes in the classpath) as a plugin.
     * 
     * @param workerSourceCode The source code of the class to be compiled.
     * @return A plugin tester or <code>null</code> if compilation or loading failed.
     */
    public PluginTester tryCompileAndLoadFromString(String workerSourceCode)
            throws IOExceptionUnchecked
    {
        checkTesterNull();

        JavaFileObject fileObject = tryGetFileObjectFromSourceCode(workerSourceCode);
        // No file object could be made from the source, so nothing is compiled.
        if (fileObject == null)
        {
            return null;
        }
        if (compile(fileObject) == false)
        {
            return null;
        }

        File pluginArchive = compiler.tryCreateJar(compiler.getTempDir());
        return tryCreatePluginTester(pluginArchive);
    }

    /**
     * Compiles and loads the source code of <code>workerSourceCode</code> (can depend on other
     * classes in the classpath) and returns an instance of the plugin class. The instance that
     * should be of <code>workerInterface</code> is constructed using
     * <code>constructorArguments</code>.
     * 
     * @param workerSourceCode The source code of the class to be compiled.
     * @param workerInterface The interface the instance should implement.
     * @param constructorArguments The argument to be passed to the constructor of the plugin
     *            class when creating a new instance.
     * @return The instance of the plugin class or <code>null</code> on any error (compilation
     *         error, error loading of constructor).
     */
    public <T> T tryCompileAndCreateFromString(String workerSourceCode, Class<T> workerInterface,
            Object... constructorArguments) throws IOExceptionUnchecked
    {
        checkTesterNull();

        JavaFileObject fileObject = tryGetFileObjectFromSourceCode(workerSourceCode);
        if (fileObject == null)
        {
            return null;
        }
        if (compile(fileObject) == false)
        {
            return null;
        }

        File pluginArchive = compiler.tryCreateJar(compiler.getTempDir());
        if (tryCreatePluginTester(pluginArchive) == null)
        {
            return null;
        }

        return tester.tryCreatePlugin(workerInterface, constructorArguments);
    }

    /**
     * Returns the current tester. Should only be called after successful plugin creation.
     * 
     * @throws IllegalStateException If there was no successful previous plugin creation.
     */
    public PluginTester getPluginTester()
    {
        if (tester == null)
        {
            throw new IllegalStateException(
                    "Cannot return the plugin tester before it has been been created.");
        }
        return tester;
    }

    /**
     * Copies the plugin jar to the directory denoted by <code>destinationDir</code>. The copy is
     * named like the plugin archive. Should only be called after successful plugin creation.
     * 
     * @return The plugin jar file.
     * @throws IOExceptionUnchecked In the case of I/O errors, should always indicate a programming
     *             error and not a user (scripting) error.
     * @throws IllegalStateException If there was no successful previous plugin creation.
     */
    public File copyPluginJar(File destinationDir) throws IOExceptionUnchecked
    {
        return copyPluginJar(destinationDir, null);
    }

    /**
     * Copies the plugin jar to the directory denoted by <code>destinationDir</code>. Should only be
     * called after successful plugin creation.
     * 
     * @param name If <code>null</code>, the jar file is named like the plugin archive.
     * @return The plugin jar file.
     * @throws IOExceptionUnchecked In the case of I/O errors, should always indicate a programming
     *             error and not a user (scripting) error.
     * @throws IllegalStateException If there was no successful previous plugin creation.
     */
    public File copyPluginJar(File destinationDir, String name) throws IOExceptionUnchecked
    {
        // The archive exists only after a successful load.
        if (tester == null)
        {
            throw new IllegalStateException(
                    "Cannot copy the jar file before it has been created.");
        }
        File destFile;
        if (name == null)
        {
            // getPluginArchive throws IllegalStateException once the tester has been closed, so
            // copying fails after close.
            destFile = new File(destinationDir, tester.getPluginArchive().getName());
        } else
        {
            destFile = new File(destinationDir, name);
        }
        try
        {
            FileUtils.copyFile(tester.getPluginArchive(), destFile);
            return destFile;
        } catch (IOException ex)
        {
            // A failed copy surfaces as an unchecked exception.
            throw CheckedExceptionTunnel.wrapIfNecessary(ex);
        }
    }

    /**
     * Throws a runtime exception if the plugin tester has been already created and used for
     * something. Call this method before you enter the data of a new plugin.
     */
    private void checkTesterNull()
    {
        // Every public method that compiles, adds or loads calls this first, which also guarantees
        // that tryCreatePluginTester starts with a null field.
        if (tester != null)
        {
            throw new IllegalStateException(
                    "Cannot change compilation units after plugin has been created.");
        }
    }

    /**
     * Wraps the jar in a PluginTester that logs to the compiler's log writer, so compile errors
     * and plugin creation errors land in one log. Writes a message and returns null when the jar
     * is missing or holds no valid plugin.
     */
    private PluginTester tryCreatePluginTester(File pluginArchive)
    {
        if (pluginArchive == null)
        {
            compiler.getLogWriter().write("Error creating jar file.");
            return null;
        }
        try
        {
            this.tester = new PluginTester(pluginArchive, compiler.getLogWriter(),
                    requirePluginInfo);
        } catch (IllegalArgumentException ex)
        {
            compiler.getLogWriter().write(
                    "Error loading plugin: jar file does not contain a valid plugin.");
        }
        // On failure the field is still null because every caller ran checkTesterNull first, so
        // null is returned.
        return tester;
    }

    @Override
    public void close() throws IOExceptionUnchecked
    {
        // The tester is closed first because its archive was built from the compiler's temp
        // directory.
        if (tester != null)
        {
            tester.close();
        }
        compiler.close();
    }

}
