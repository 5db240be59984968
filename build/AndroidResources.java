/*
 * Prepares the Android parts a plain Maven build cannot handle on its own. main works in a fixed
 * order. The first loop unpacks each AAR and collects its non-empty res directory and manifest
 * package. A single aapt run then uses those collections and writes resources.ap_. The Robolectric
 * config points at that file. R sources reach generated-sources/r through the freshly emptied
 * aapt-gen directory, and only the files that changed are copied.
 */
import java.io.*;
import java.net.InetAddress;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * The Android part of the Maven build (run by exec-maven-plugin in generate-sources).
 * Maven puts no AAR on a class path, so this unzips each AAR's classes into target/classes
 * (test-only AARs into target/test-classes), runs Debian's aapt over the app's res/ and assets/
 * and the AARs' res/ to make R.java and target/resources.ap_, and writes the files the tests read:
 * Robolectric's test_config.properties and the hosts file that points the app's names at this machine.
 * Arguments: basedir, AAR class path, test AAR class path, jar class path.
 */
public class AndroidResources {
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]).toAbsolutePath();
        Path target = base.resolve("target");
        List<String> aars = split(args[1]);
        List<String> testAars = new ArrayList<>(split(args[2]));
        // An AAR on both paths is unpacked once, as a main AAR, so its classes do not also land in
        // test-classes.
        testAars.removeAll(aars);
        Path classes = Files.createDirectories(target.resolve("classes"));
        Path testClasses = Files.createDirectories(target.resolve("test-classes"));
        List<String> resDirs = new ArrayList<>();
        // Sorted and without duplicates, so two AARs with the same package add it only once to
        // --extra-packages.
        Set<String> packages = new TreeSet<>();
        // n runs across both loops, so every unpacked directory gets a distinct prefix (00-a.aar,
        // 01-b.aar) even when two AARs share a file name.
        int n = 0;
        for (String aar : aars) {
            Path dir = target.resolve("aars").resolve(String.format("%02d-%s", n++, Paths.get(aar).getFileName()));
            unzip(Paths.get(aar), dir);
            unpackClasses(dir, classes);
            Path res = dir.resolve("res");
            // An absent or empty res directory is left out of aapt's -S list, and its AAR adds no
            // package.
            boolean hasRes = false;
            if (Files.isDirectory(res))
                try (var entries = Files.list(res)) { hasRes = entries.findAny().isPresent(); }
            if (hasRes) {
                resDirs.add(res.toString());
                // The package is the first package="..." in the AAR's manifest. A missing manifest
                // throws and stops the build. With no match, the resources are still merged, but
                // the package is not added.
                Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(dir.resolve("AndroidManifest.xml")));
                if (m.find()) packages.add(m.group(1));
            }
        }
        for (String aar : testAars) {
            Path dir = target.resolve("aars").resolve(String.format("%02d-%s", n++, Paths.get(aar).getFileName()));
            unzip(Paths.get(aar), dir);
            unpackClasses(dir, testClasses);
        }

        // target/classes comes first, followed by the jar class path exactly as it was given.
        Files.writeString(target.resolve("cp.txt"), classes + File.pathSeparator + args[3]);

        Path manifest = base.resolve("src/main/AndroidManifest.xml");
        Path gen = target.resolve("aapt-gen");
        // Emptied first, so R files of a package that is no longer merged cannot reach
        // copyChanged.
        deleteTree(gen);
        Files.createDirectories(gen);
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", manifest.toString(), "-I", FRAMEWORK, "-J", gen.toString(),
                "-F", target.resolve("resources.ap_").toString()));
        Path appRes = base.resolve("src/main/res");
        // The app's res is added before the AARs' directories, so aapt prefers the app's resource
        // when both define one.
        if (Files.isDirectory(appRes)) { cmd.add("-S"); cmd.add(appRes.toString()); }
        for (String r : resDirs) { cmd.add("-S"); cmd.add(r); }
        Path assets = base.resolve("src/main/assets");
        if (Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
        if (!packages.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", packages)); }
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // inheritIO sends aapt's output to the Maven log. A nonzero exit stops the build and shows
        // the full command.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed: " + String.join(" ", cmd));
        // the app keeps its own hand-written Manifest class
        Files.deleteIfExists(gen.resolve("com/d2/d2comicslite/Manifest.java"));
        copyChanged(gen, target.resolve("generated-sources/r"));

        // Robolectric reads com/android/tools/test_config.properties from the test class path, so
        // the file goes under test-classes.
        Path cfg = Files.createDirectories(testClasses.resolve("com/android/tools")).resolve("test_config.properties");
        Files.writeString(cfg, "android_merged_manifest=" + manifest + "\nandroid_resource_apk="
                + target.resolve("resources.ap_") + "\nandroid_custom_package=com.d2.d2comicslite\n");
        String hosts = Files.readString(base.resolve("src/test/hosts"));
        // src/test/hosts must exist. If its last line has no newline, that line runs into the
        // appended entry.
        Files.writeString(target.resolve("test-hosts"), hosts + "127.0.0.1 " + InetAddress.getLocalHost().getHostName() + "\n");
    }

    static List<String> split(String path) {
        List<String> out = new ArrayList<>();
        // A null argument, or one that is still an unresolved ${...} Maven property, gives an
        // empty list. Blank pieces, as from a trailing separator, are dropped.
        if (path == null || path.startsWith("${")) return out;
        for (String s : path.split(File.pathSeparator)) if (!s.isBlank()) out.add(s);
        return out;
    }

    static void unpackClasses(Path aarDir, Path into) throws IOException {
        List<Path> jars = new ArrayList<>();
        if (Files.exists(aarDir.resolve("classes.jar"))) jars.add(aarDir.resolve("classes.jar"));
        if (Files.isDirectory(aarDir.resolve("libs")))
            try (DirectoryStream<Path> ds = Files.newDirectoryStream(aarDir.resolve("libs"), "*.jar")) { ds.forEach(jars::add); }
        for (Path jar : jars) unzip(jar, into);
    }

    static void unzip(Path zip, Path into) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(Files.newInputStream(zip)))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                Path out = into.resolve(e.getName()).normalize();
                // Entries whose normalized path leaves into, such as ../x, are skipped. Anything
                // under META-INF/ is skipped too.
                if (!out.startsWith(into) || e.getName().startsWith("META-INF/")) continue;
                if (e.isDirectory()) { Files.createDirectories(out); continue; }
                // A zip need not list directory entries before its files, so parent directories
                // are created here.
                Files.createDirectories(out.getParent());
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** Copies the generated R files, rewriting only those whose text changed, so javac can skip the rest. */
    static void copyChanged(Path from, Path to) throws IOException {
        try (var files = Files.walk(from)) {
            for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                Path out = to.resolve(from.relativize(f).toString());
                byte[] data = Files.readAllBytes(f);
                // Files that exist only in to are left in place.
                if (Files.exists(out) && Arrays.equals(data, Files.readAllBytes(out))) continue;
                Files.createDirectories(out.getParent());
                Files.write(out, data);
            }
        }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (var files = Files.walk(dir)) {
            // Reverse order puts each child before its parent, so directories are empty when
            // deleted. A failed delete only returns false and is ignored.
            files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
        }
    }
}
