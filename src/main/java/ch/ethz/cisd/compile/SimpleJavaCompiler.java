package ch.ethz.cisd.compile;

import ch.systemsx.cisd.base.exceptions.CheckedExceptionTunnel;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.JavaFileObject.Kind;
import javax.tools.SimpleJavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import org.apache.commons.io.FileUtils;

/**
 * Compiles Java source code with the system Java compiler against the class path of the running
 * program into a temp directory of its own, and packs the classes and resources there into a jar
 * whose manifest names the last compiled class as <code>Main-Class</code>.
 * <p>
 * <i>Important:</i> Call {@link #close()} when done, which removes the temp directory.
 */
public final class SimpleJavaCompiler implements Closeable
{
    private static final Pattern COMMENT = Pattern.compile("(?s)/\\*.*?\\*/|//[^\\n]*");

    private static final Pattern PACKAGE = Pattern.compile("\\bpackage\\s+([\\w.]+)\\s*;");

    private static final Pattern CLASS =
            Pattern.compile("(?<![\\w.])(?:class|interface|enum)\\s+(\\w+)");

    /** The temp directory of this compiler; the jar is written here. */
    private final File rootDir;

    /** Where classes and resources go. */
    private final File tempDir;

    private final List<String> compilerOptions;

    private final DiagnosticCollector<JavaFileObject> diagnostics =
            new DiagnosticCollector<JavaFileObject>();

    private final StringWriter logWriter = new StringWriter();

    private String lastClassName;

    /**
     * Creates a compiler with a temp directory of its own below <var>tempRootDirectory</var>, or
     * below the system's temp directory if that is <code>null</code>.
     */
    public SimpleJavaCompiler(File tempRootDirectory)
    {
        final File tempRoot =
                (tempRootDirectory == null) ? FileUtils.getTempDirectory() : tempRootDirectory;
        try
        {
            rootDir = Files.createTempDirectory(tempRoot.toPath(), "compile").toFile();
        } catch (IOException ex)
        {
            throw CheckedExceptionTunnel.wrapIfNecessary(ex);
        }
        tempDir = new File(rootDir, "classes");
        tempDir.mkdir();
        compilerOptions = new ArrayList<String>(Arrays.asList("-classpath",
                System.getProperty("java.class.path"), "-d", tempDir.getPath()));
    }

    /** Returns the directory where classes and resources go. */
    public File getTempDir()
    {
        return tempDir;
    }

    /** Returns the name of the class of the last file object made. */
    public String getLastClassName()
    {
        return lastClassName;
    }

    /** Returns the options the compiler is called with; they can be changed before compiling. */
    public List<String> getCompilerOptions()
    {
        return compilerOptions;
    }

    public List<Diagnostic<? extends JavaFileObject>> getDiagnostics()
    {
        return diagnostics.getDiagnostics();
    }

    /** Returns the log, where errors are written to. */
    public StringWriter getLogWriter()
    {
        return logWriter;
    }

    /** Returns the errors written to the log, an empty string if there are none. */
    public String getErrorMessage()
    {
        return logWriter.toString();
    }

    private void log(String msg)
    {
        if (logWriter.getBuffer().length() > 0)
        {
            logWriter.append('\n');
        }
        logWriter.append(msg);
    }

    public boolean compile(JavaFileObject... compilationUnits)
    {
        return compile(Arrays.asList(compilationUnits));
    }

    /**
     * Compiles <var>compilationUnits</var> into {@link #getTempDir()}. Errors are kept as
     * diagnostics and written to the log.
     * 
     * @return <code>true</code> if the compilation succeeded.
     */
    public boolean compile(Iterable<? extends JavaFileObject> compilationUnits)
    {
        final JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        final int knownDiagnostics = diagnostics.getDiagnostics().size();
        try (StandardJavaFileManager fileManager =
                javac.getStandardFileManager(diagnostics, null, StandardCharsets.UTF_8))
        {
            final boolean success =
                    javac.getTask(logWriter, fileManager, diagnostics, compilerOptions, null,
                            compilationUnits).call();
            final List<Diagnostic<? extends JavaFileObject>> all = diagnostics.getDiagnostics();
            for (Diagnostic<? extends JavaFileObject> diagnostic : all.subList(knownDiagnostics,
                    all.size()))
            {
                if (diagnostic.getKind() == Diagnostic.Kind.ERROR)
                {
                    log(diagnostic.toString());
                }
            }
            return success;
        } catch (IOException ex)
        {
            throw CheckedExceptionTunnel.wrapIfNecessary(ex);
        }
    }

    public JavaFileObject tryGetFileObjectFromSourceCode(String classSource)
    {
        return tryGetFileObjectFromSourceCode(null, classSource);
    }

    /**
     * Returns a file object for <var>classSource</var>, named <var>classNameOrNull</var> or, if
     * that is <code>null</code>, after the package and class declared in the source, or
     * <code>null</code> if the source declares no class.
     */
    public JavaFileObject tryGetFileObjectFromSourceCode(String classNameOrNull,
            final String classSource)
    {
        String className = classNameOrNull;
        if (className == null)
        {
            final String code = COMMENT.matcher(classSource).replaceAll("");
            final Matcher classMatcher = CLASS.matcher(code);
            if (classMatcher.find() == false)
            {
                log("No class declaration found in source code.");
                return null;
            }
            final Matcher packageMatcher = PACKAGE.matcher(code);
            className = packageMatcher.find() ? packageMatcher.group(1) + "." + classMatcher.group(1)
                    : classMatcher.group(1);
        }
        lastClassName = className;
        final URI uri = URI.create("string:///" + className.replace('.', '/') + Kind.SOURCE.extension);
        return new SimpleJavaFileObject(uri, Kind.SOURCE)
            {
                @Override
                public CharSequence getCharContent(boolean ignoreEncodingErrors)
                {
                    return classSource;
                }
            };
    }

    /** Returns a file object for <var>javaFile</var>, or <code>null</code> on an error. */
    public JavaFileObject tryGetFileObjectForFile(File javaFile)
    {
        try
        {
            return tryGetFileObjectFromSourceCode(FileUtils.readFileToString(javaFile,
                    StandardCharsets.UTF_8));
        } catch (IOException ex)
        {
            log("Cannot read " + javaFile + ": " + ex.getMessage());
            return null;
        }
    }

    /**
     * Returns file objects for all Java files below <var>directory</var>, in the order of their
     * paths. All other files are added as resources at their path relative to
     * <var>directory</var>.
     */
    public Iterable<? extends JavaFileObject> getFileObjectsForDirectory(File directory)
    {
        final List<File> files = new ArrayList<File>(FileUtils.listFiles(directory, null, true));
        Collections.sort(files);
        final List<JavaFileObject> fileObjects = new ArrayList<JavaFileObject>();
        for (File file : files)
        {
            if (file.getName().endsWith(Kind.SOURCE.extension))
            {
                final JavaFileObject fileObject = tryGetFileObjectForFile(file);
                if (fileObject != null)
                {
                    fileObjects.add(fileObject);
                }
            } else
            {
                addFile(file, relativePath(directory, file));
            }
        }
        return fileObjects;
    }

    private static String relativePath(File directory, File file)
    {
        return directory.toPath().relativize(file.toPath()).toString()
                .replace(File.separatorChar, '/');
    }

    /** Adds <var>sourceFile</var> as resource at <var>destPath</var> of the jar. */
    public void addFile(File sourceFile, String destPath)
    {
        try
        {
            FileUtils.copyFile(sourceFile, new File(tempDir, destPath));
        } catch (IOException ex)
        {
            throw CheckedExceptionTunnel.wrapIfNecessary(ex);
        }
    }

    /** Adds <var>resourceContent</var> as resource at <var>relativePath</var> of the jar. */
    public void addContent(InputStream resourceContent, String relativePath)
    {
        try
        {
            FileUtils.copyInputStreamToFile(resourceContent, new File(tempDir, relativePath));
        } catch (IOException ex)
        {
            throw CheckedExceptionTunnel.wrapIfNecessary(ex);
        }
    }

    /**
     * Packs <var>folder</var> into a jar beside it, named after {@link #getLastClassName()}, which
     * the manifest names as <code>Main-Class</code>.
     * 
     * @return The jar, or <code>null</code> on an error.
     */
    public File tryCreateJar(File folder)
    {
        if (lastClassName == null)
        {
            log("Cannot create jar file: no class has been given.");
            return null;
        }
        final File jarFile = new File(folder.getParentFile(), lastClassName + ".jar");
        final Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, lastClassName);
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jarFile), manifest))
        {
            for (File file : FileUtils.listFiles(folder, null, true))
            {
                out.putNextEntry(new JarEntry(relativePath(folder, file)));
                FileUtils.copyFile(file, out);
                out.closeEntry();
            }
            return jarFile;
        } catch (IOException ex)
        {
            log("Cannot create jar file " + jarFile + ": " + ex.getMessage());
            return null;
        }
    }

    /** Removes the temp directory. */
    @Override
    public void close()
    {
        try
        {
            FileUtils.deleteDirectory(rootDir);
        } catch (IOException ex)
        {
            throw CheckedExceptionTunnel.wrapIfNecessary(ex);
        }
    }
}
