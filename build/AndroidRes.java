import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Build step run by Maven (exec-maven-plugin, phase generate-sources), with no shell or Python:
 * unpacks the AARs that maven-dependency-plugin copied into target/aars, puts their classes on the
 * class path (target/classes, test AARs into target/test-classes), rewrites the library resources
 * that Debian's aapt 1 cannot read, pins the ids of the two hand-written R classes through a
 * generated values/public.xml, runs aapt, and writes the file that tells Robolectric where the
 * manifest and the compiled resources are.
 *
 * Usage: java build/AndroidRes.java PROJECT_DIR
 */
public class AndroidRes {
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    static final String[] HAND_WRITTEN_R = {
        "src/main/java/cn/velsavio/airecorder/R.java", "src/main/java/com/selmetix/pnote/R.java"};

    static Path base, target;
    static Set<String> frameworkAttrs = new HashSet<>();
    static Map<String, String> macros = new HashMap<>();
    /** styleable name -> android attributes removed from it (e.g. ColorStateListItem -> lStar). */
    static Map<String, Set<String>> removedStyleableAttrs = new TreeMap<>();

    public static void main(String[] args) throws Exception {
        base = Paths.get(args.length > 0 ? args[0] : ".").toAbsolutePath().normalize();
        target = base.resolve("target");
        Path classes = Files.createDirectories(target.resolve("classes"));
        Path testClasses = Files.createDirectories(target.resolve("test-classes"));

        List<Path> libRes = new ArrayList<>();
        List<String> packages = new ArrayList<>();
        for (Path aar : list(target.resolve("aars/main"))) {
            Path dir = unpack(aar, classes);
            Path res = dir.resolve("res");
            Path rtxt = dir.resolve("R.txt");
            if (Files.isDirectory(res) && Files.exists(rtxt) && Files.size(rtxt) > 0) {
                libRes.add(res);
                packages.add(manifestPackage(dir.resolve("AndroidManifest.xml")));
            }
        }
        for (Path aar : list(target.resolve("aars/test"))) unpack(aar, testClasses);

        readFrameworkAttrs();
        List<Path> patched = new ArrayList<>();
        for (Path res : libRes) collectMacros(res);
        for (Path res : libRes) patched.add(patchRes(res, target.resolve("libres").resolve(res.getParent().getFileName()).resolve("res")));
        Path pub = writePublicXml(target.resolve("pinned-res/res"));

        Path gen = target.resolve("generated-sources/r");
        deleteTree(gen);
        Files.createDirectories(gen);
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
            "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-I", FRAMEWORK,
            "-S", base.resolve("src/main/res").toString(), "-S", pub.toString()));
        for (Path p : patched) { cmd.add("-S"); cmd.add(p.toString()); }
        cmd.addAll(List.of("-J", gen.toString(), "-F", target.resolve("resources.ap_").toString()));
        if (!packages.isEmpty()) {
            cmd.add("--custom-package"); cmd.add(packages.get(0));
            if (packages.size() > 1) {
                cmd.add("--extra-packages");
                cmd.add(String.join(":", packages.subList(1, packages.size())));
            }
        }
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
        fixRemovedStyleableFields(gen);

        Path cfg = Files.createDirectories(testClasses.resolve("com/android/tools")).resolve("test_config.properties");
        Files.writeString(cfg, "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
            + "android_resource_apk=" + target.resolve("resources.ap_") + "\n"
            + "android_custom_package=cn.velsavio.airecorder\n");
    }

    static List<Path> list(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.list(dir)) {
            return s.filter(f -> f.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
    }

    /** Unzips an AAR into target/aar/NAME and its classes.jar and libs/*.jar into classesDir. */
    static Path unpack(Path aar, Path classesDir) throws IOException {
        String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
        Path dir = target.resolve("aar").resolve(name);
        if (!Files.exists(dir.resolve(".done"))) {
            deleteTree(dir);
            unzip(Files.newInputStream(aar), dir, n -> true);
            Files.createFile(dir.resolve(".done"));
        }
        List<Path> jars = new ArrayList<>();
        if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
        Path libs = dir.resolve("libs");
        if (Files.isDirectory(libs)) try (Stream<Path> s = Files.list(libs)) {
            s.filter(f -> f.toString().endsWith(".jar")).sorted().forEach(jars::add);
        }
        for (Path jar : jars)
            unzip(Files.newInputStream(jar), classesDir, n -> !n.endsWith("module-info.class") && !n.startsWith("META-INF/"));
        return dir;
    }

    interface NameFilter { boolean keep(String name); }

    static void unzip(InputStream in, Path to, NameFilter filter) throws IOException {
        try (ZipInputStream zin = new ZipInputStream(new BufferedInputStream(in))) {
            for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
                if (e.isDirectory() || !filter.keep(e.getName())) continue;
                Path out = to.resolve(e.getName()).normalize();
                if (!out.startsWith(to)) continue;
                Files.createDirectories(out.getParent());
                Files.copy(zin, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static String manifestPackage(Path manifest) throws IOException {
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
        if (!m.find()) throw new IllegalStateException("no package in " + manifest);
        return m.group(1);
    }

    static void readFrameworkAttrs() throws Exception {
        Process p = new ProcessBuilder("aapt", "dump", "resources", FRAMEWORK).redirectErrorStream(true).start();
        Pattern attr = Pattern.compile("spec resource 0x[0-9a-f]+ android:attr/(\\w+)");
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
            for (String line; (line = r.readLine()) != null; ) {
                Matcher m = attr.matcher(line);
                if (m.find()) frameworkAttrs.add(m.group(1));
            }
        }
        p.waitFor();
        if (frameworkAttrs.isEmpty()) throw new IllegalStateException("no attributes read from " + FRAMEWORK);
    }

    static final Pattern MACRO = Pattern.compile("<macro\\s+name=\"([^\"]+)\"\\s*>(.*?)</macro>", Pattern.DOTALL);

    static void collectMacros(Path res) throws IOException {
        for (Path f : xmlFiles(res)) {
            Matcher m = MACRO.matcher(Files.readString(f));
            while (m.find()) macros.put(m.group(1), m.group(2).trim());
        }
    }

    /** Copies a library's res folder, rewriting what aapt 1 with the API 29 framework rejects. */
    static Path patchRes(Path res, Path out) throws IOException {
        deleteTree(out);
        for (Path f : walk(res)) {
            Path dest = out.resolve(res.relativize(f).toString());
            Files.createDirectories(dest.getParent());
            if (!f.toString().endsWith(".xml")) { Files.copy(f, dest); continue; }
            boolean values = f.getParent().getFileName().toString().startsWith("values");
            String s = Files.readString(f);
            s = MACRO.matcher(s).replaceAll("");
            for (Map.Entry<String, String> e : macros.entrySet())
                s = s.replace("@macro/" + e.getKey() + "<", Matcher.quoteReplacement(e.getValue()) + "<")
                     .replace("\"@macro/" + e.getKey() + "\"", "\"" + e.getValue() + "\"");
            s = s.replaceAll("@android:color/system_\\w+", "#FF808080");
            if (values) s = patchValues(s);
            else {
                s = s.replace("\"@id/", "\"@+id/");
                s = removeUnknownAndroidXmlAttrs(s);
            }
            Files.writeString(dest, s);
        }
        return out;
    }

    static String patchValues(String s) {
        s = s.replaceAll("<id\\s+name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
        s = s.replaceAll("<dimen\\s+name=\"([^\"]+)\"\\s*>\\s*([-0-9.]+%p?)\\s*</dimen>",
            "<item name=\"$1\" type=\"dimen\" format=\"fraction\">$2</item>");
        // format= on android: attributes (they only refer to the framework's own definition)
        s = s.replaceAll("(<attr\\s+name=\"android:\\w+\")\\s+format=\"[^\"]*\"", "$1")
             .replaceAll("<attr\\s+format=\"[^\"]*\"\\s+(name=\"android:\\w+\")", "<attr $1");
        // android: attributes that the API 29 framework does not define: drop each declaration and use
        Matcher ds = Pattern.compile("<declare-styleable\\s+name=\"(\\w+)\"\\s*>(.*?)</declare-styleable>", Pattern.DOTALL).matcher(s);
        StringBuffer sb = new StringBuffer();
        while (ds.find()) {
            String body = ds.group(2);
            Matcher a = Pattern.compile("<attr\\s+name=\"android:(\\w+)\"[^>]*?(/>|>.*?</attr>)", Pattern.DOTALL).matcher(body);
            StringBuffer bb = new StringBuffer();
            while (a.find()) {
                if (frameworkAttrs.contains(a.group(1))) a.appendReplacement(bb, Matcher.quoteReplacement(a.group()));
                else {
                    removedStyleableAttrs.computeIfAbsent(ds.group(1), k -> new TreeSet<>()).add(a.group(1));
                    a.appendReplacement(bb, "");
                }
            }
            a.appendTail(bb);
            ds.appendReplacement(sb, Matcher.quoteReplacement(ds.group().replace(body, bb.toString())));
        }
        ds.appendTail(sb);
        s = sb.toString();
        Matcher item = Pattern.compile("<item\\s+name=\"android:(\\w+)\"[^>]*?(/>|>.*?</item>)", Pattern.DOTALL).matcher(s);
        sb = new StringBuffer();
        while (item.find())
            item.appendReplacement(sb, frameworkAttrs.contains(item.group(1)) ? Matcher.quoteReplacement(item.group()) : "");
        item.appendTail(sb);
        return sb.toString();
    }

    static String removeUnknownAndroidXmlAttrs(String s) {
        Matcher m = Pattern.compile("\\s+android:(\\w+)=\"[^\"]*\"").matcher(s);
        StringBuffer sb = new StringBuffer();
        while (m.find()) m.appendReplacement(sb, frameworkAttrs.contains(m.group(1)) ? Matcher.quoteReplacement(m.group()) : "");
        m.appendTail(sb);
        return sb.toString();
    }

    /** values/public.xml and ids.xml from the hand-written R classes, so aapt gives each resource that id. */
    static Path writePublicXml(Path res) throws IOException {
        Map<String, String> entries = new TreeMap<>();
        Set<String> ids = new TreeSet<>();
        Pattern cls = Pattern.compile("class\\s+(\\w+)\\s*\\{(.*?)(?=static\\s+final\\s+class|\\z)", Pattern.DOTALL);
        Pattern field = Pattern.compile("public\\s+static\\s+(?:final\\s+)?int\\s+(\\w+)\\s*=\\s*(\\d+)\\s*;");
        for (String r : HAND_WRITTEN_R) {
            Matcher c = cls.matcher(Files.readString(base.resolve(r)));
            while (c.find()) {
                String type = c.group(1);
                if (type.equals("R")) continue;
                Matcher f = field.matcher(c.group(2));
                while (f.find()) {
                    String name = type.equals("style") ? f.group(1).replace('_', '.') : f.group(1);
                    if (type.equals("id")) ids.add(name);
                    entries.put(type + "/" + name, String.format(
                        "  <public type=\"%s\" name=\"%s\" id=\"0x%08x\" />", type, name, Long.parseLong(f.group(2))));
                }
            }
        }
        Path values = Files.createDirectories(res.resolve("values"));
        Files.writeString(values.resolve("public.xml"),
            "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n" + String.join("\n", entries.values()) + "\n</resources>\n");
        Files.writeString(values.resolve("ids.xml"), "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n"
            + ids.stream().map(i -> "  <item type=\"id\" name=\"" + i + "\" />").collect(Collectors.joining("\n"))
            + "\n</resources>\n");
        return res;
    }

    /** Library code still reads R.styleable.X_android_Y for attributes removed above: alias them to X_Y. */
    static void fixRemovedStyleableFields(Path gen) throws IOException {
        for (Path f : walk(gen)) {
            if (!f.getFileName().toString().equals("R.java")) continue;
            String s = Files.readString(f);
            StringBuilder add = new StringBuilder();
            for (Map.Entry<String, Set<String>> e : removedStyleableAttrs.entrySet())
                for (String a : e.getValue()) {
                    String field = e.getKey() + "_android_" + a, alias = e.getKey() + "_" + a;
                    if (!s.matches("(?s).*\\b" + field + "\\s*=.*") && s.matches("(?s).*\\b" + alias + "\\s*=.*"))
                        add.append("        public static final int ").append(field).append(" = R.styleable.").append(alias).append(";\n");
                }
            if (add.length() == 0) continue;
            int at = s.indexOf("public static final class styleable {");
            if (at < 0) continue;
            at = s.indexOf('\n', at) + 1;
            Files.writeString(f, s.substring(0, at) + add + s.substring(at));
        }
    }

    static List<Path> xmlFiles(Path dir) throws IOException {
        return walk(dir).stream().filter(f -> f.toString().endsWith(".xml")).collect(Collectors.toList());
    }

    static List<Path> walk(Path dir) throws IOException {
        if (!Files.exists(dir)) return List.of();
        try (Stream<Path> s = Files.walk(dir)) { return s.filter(Files::isRegularFile).sorted().collect(Collectors.toList()); }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }
}
