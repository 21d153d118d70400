/*
 * Readies AAR dependencies for a plain Maven build. main reduces the two class path arguments to
 * ordered sets of .aar paths, unpacks each AAR through unpack and unzip, and collects two things
 * from the main AARs: their res folders and, where R.txt is non-empty, their manifest package.
 * aapt runs once, after all unpacking, and the properties file is written last, pointing at the
 * manifest and at the resources.ap_ that aapt just built.
 */
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Build step run by Maven before compiling: unpacks each AAR, copies its classes into
 * target/classes (test AARs into target/test-classes), runs Debian's aapt over the app's and the
 * libraries' resources to make R and target/resources.ap_, and writes Robolectric's
 * test_config.properties.
 * Arguments: project dir, framework-res.apk, main AAR class path, test AAR class path.
 */
public class PrepareAndroid {
    public static void main(String[] args) throws Exception {
        Path base = Path.of(args[0]);
        Path target = base.resolve("target");
        Set<String> mainAars = split(args[2]);
        Set<String> testAars = split(args.length > 3 ? args[3] : "");
        // An AAR on both paths is unpacked once, as a main one, so its classes land in
        // target/classes and its resources reach aapt.
        testAars.removeAll(mainAars);

        List<String> resDirs = new ArrayList<>();
        Set<String> packages = new LinkedHashSet<>();
        for (String aar : mainAars) {
            Path dir = unpack(aar, target, target.resolve("classes"));
            Path res = dir.resolve("res");
            if (Files.isDirectory(res)) {
                resDirs.add(res.toString());
            }
            Path rTxt = dir.resolve("R.txt");
            // Only libraries whose R.txt lists resources get their package passed to aapt through
            // --extra-packages; manifestPackage throws when such a manifest has no package
            // attribute.
            if (Files.exists(rTxt) && Files.size(rTxt) > 0) {
                packages.add(manifestPackage(dir.resolve("AndroidManifest.xml")));
            }
        }
        for (String aar : testAars) {
            unpack(aar, target, target.resolve("test-classes"));
        }

        Path gen = target.resolve("generated-sources/r");
        Files.createDirectories(gen);
        Path apk = target.resolve("resources.ap_");
        Path manifest = base.resolve("src/main/AndroidManifest.xml");
        // -m writes the R sources into package folders under -J, and --auto-add-overlay lets the
        // library -S folders add resources the app lacks. The app's own res is listed first, and
        // aapt prefers the first folder that defines a resource.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", manifest.toString(), "-I", args[1], "-J", gen.toString(), "-F", apk.toString(),
                "-S", base.resolve("src/main/res").toString()));
        if (!packages.isEmpty()) {
            cmd.add("--extra-packages");
            cmd.add(String.join(":", packages));
        }
        for (String res : resDirs) {
            cmd.add("-S");
            cmd.add(res);
        }
        // A non-zero exit throws, so main stops before writing the properties file.
        Process aapt = new ProcessBuilder(cmd).inheritIO().start();
        if (aapt.waitFor() != 0) {
            throw new IllegalStateException("aapt failed");
        }

        // Robolectric looks for this file on the test class path under com/android/tools; absolute
        // paths keep it valid from any working directory.
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + manifest.toAbsolutePath() + "\n"
                + "android_resource_apk=" + apk.toAbsolutePath() + "\n"
                + "android_custom_package=com.tordaria.enkor\n");
    }

    private static Set<String> split(String path) {
        Set<String> result = new LinkedHashSet<>();
        // Keeps only entries ending in .aar, in order and once each; with ':' as separator,
        // x.jar:y.aar:y.aar gives just y.aar.
        for (String s : path.split(File.pathSeparator)) {
            if (s.endsWith(".aar")) {
                result.add(s);
            }
        }
        return result;
    }

    /** Unzips an AAR under target/aars and copies the classes of classes.jar and libs/*.jar. */
    private static Path unpack(String aar, Path target, Path classes) throws IOException {
        String name = new File(aar).getName().replaceAll("\\.aar$", "");
        Path dir = target.resolve("aars").resolve(name);
        unzip(Files.newInputStream(Path.of(aar)), dir);
        List<Path> jars = new ArrayList<>();
        jars.add(dir.resolve("classes.jar"));
        Path libs = dir.resolve("libs");
        if (Files.isDirectory(libs)) {
            try (var s = Files.list(libs)) {
                s.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add);
            }
        }
        for (Path jar : jars) {
            // A missing classes.jar is skipped. All jars unpack into one folder with replacement,
            // so a later jar's class overwrites an earlier one of the same name.
            if (Files.exists(jar)) {
                unzip(Files.newInputStream(jar), classes);
            }
        }
        return dir;
    }

    private static void unzip(InputStream in, Path dir) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(in)) {
            ZipEntry e;
            while ((e = zip.getNextEntry()) != null) {
                if (e.isDirectory()) {
                    continue;
                }
                // Entries whose normalized path leaves dir, such as ../x.class, are not written.
                Path out = dir.resolve(e.getName()).normalize();
                if (!out.startsWith(dir)) {
                    continue;
                }
                Files.createDirectories(out.getParent());
                Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    private static String manifestPackage(Path manifest) throws IOException {
        // A text match, not an XML parse: the first package="..." anywhere in the file wins.
        Matcher m = Pattern.compile("package=\"([^\"]+)\"")
                .matcher(new String(Files.readAllBytes(manifest), StandardCharsets.UTF_8));
        if (!m.find()) {
            throw new IllegalStateException("no package in " + manifest);
        }
        return m.group(1);
    }
}
