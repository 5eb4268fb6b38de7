// Build helper run by pom.xml with the JDK's source launcher (java build/AndroidRes.java ...).
// Debian's aapt is aapt 1 with the API-29 framework, and the AARs' res/ is written for aapt2 and a
// newer framework. This helper bridges the two:
//   patch <aar-dir>                       rewrite aapt2-only syntax in every AAR's res/ in place
//   stub <android-all.jar> <framework-res.apk> <out-dir>
//                                          res/ of a small "android" package with the public framework
//                                          resources that framework-res.apk lacks, at their real ids
//   rlibs <aar-dir> <R.txt> <out-src-dir>   one R.java per AAR package, ids from the app's R.txt
//   build <android-all.jar> <framework-res.apk>
//                                          all of it for this project, run from its root: unpack the
//                                          AARs (classes to target/classes, test AARs' to target/test-classes),
//                                          patch, stub, aapt (R.java into target/src, R.txt, target/resources.ap_), rlibs
//                                          and Robolectric's test_config.properties
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;

public class AndroidRes {
  /**
   * The first argument picks the subcommand and the rest are read by position. A missing argument
   * fails with ArrayIndexOutOfBoundsException, and an unknown verb throws IllegalArgumentException
   * carrying that verb.
   */
  public static void main(String[] a) throws Exception {
    switch (a[0]) {
      case "patch" -> patch(Path.of(a[1]));
      case "stub" -> stub(Path.of(a[1]), a[2], Path.of(a[3]));
      case "rlibs" -> rlibs(Path.of(a[1]), Path.of(a[2]), Path.of(a[3]));
      case "build" -> build(Path.of(a[1]), a[2]);
      default -> throw new IllegalArgumentException(a[0]);
    }
  }

  /**
   * All paths are relative, so this must run from the project root. The order of steps matters:
   * the AARs are unpacked before patch reads their res/, the stub apk must exist before the main
   * aapt call includes it, and rlibs needs the R.txt that the main aapt call writes.
   */
  static void build(Path androidAll, String frameworkRes) throws Exception {
    Path t = Path.of("target");
    unpack(t.resolve("aar"), t.resolve("classes"));
    unpack(t.resolve("aar-test"), t.resolve("test-classes"));
    patch(t.resolve("aar"));
    Path stubApk = t.resolve("framework-stub.apk");
    // An existing stub apk is reused; delete target/framework-stub.apk to rebuild it from a
    // different android-all jar.
    if (!Files.exists(stubApk)) {
      stub(androidAll, frameworkRes, t.resolve("framework-stub"));
      aapt("package", "-f", "-x", "-M", "target/framework-stub/AndroidManifest.xml", "-S", "target/framework-stub/res",
          "-F", stubApk.toString());
    }
    Path assets = t.resolve("merged-assets");
    Files.createDirectories(assets);
    // Both the stub and framework-res are passed as includes so that android: references resolve
    // against either one. --auto-add-overlay lets the AAR res dirs add resources that src/main/res
    // does not define.
    List<String> cmd = new ArrayList<>(List.of("package", "-f", "-m", "--auto-add-overlay",
        "-M", "src/main/AndroidManifest.xml", "-I", stubApk.toString(), "-I", frameworkRes));
    List<Path> resDirs = new ArrayList<>(List.of(Path.of("src/main/res")));
    List<Path> assetDirs = new ArrayList<>(List.of(Path.of("src/main/assets")));
    for (Path aar : list(t.resolve("aar"))) { resDirs.add(aar.resolve("res")); assetDirs.add(aar.resolve("assets")); }
    for (Path r : resDirs) if (Files.isDirectory(r)) { cmd.add("-S"); cmd.add(r.toString()); }
    for (Path d : assetDirs)
      for (Path f : files(d)) {
        // Assets are copied app first and then each AAR in sorted order. REPLACE_EXISTING lets the
        // later copy win, so a file at the same relative path in an AAR overwrites the app's file.
        Path to = assets.resolve(d.relativize(f).toString());
        Files.createDirectories(to.getParent());
        Files.copy(f, to, StandardCopyOption.REPLACE_EXISTING);
      }
    Path gen = t.resolve("src");
    Files.createDirectories(gen);
    // --output-text-symbols target makes aapt write target/R.txt, which rlibs then reads to give
    // each library R class the app's final ids.
    cmd.addAll(List.of("-A", assets.toString(), "-J", gen.toString(), "--output-text-symbols", "target",
        "-F", "target/resources.ap_"));
    aapt(cmd.toArray(new String[0]));
    rlibs(t.resolve("aar"), t.resolve("R.txt"), gen);
    // The app manifest must declare a package attribute. The result of find is not checked, so
    // without a match group(1) throws IllegalStateException when the properties file is written.
    Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(read(Path.of("src/main/AndroidManifest.xml")));
    m.find();
    Path cfg = t.resolve("test-classes/com/android/tools/test_config.properties");
    Files.createDirectories(cfg.getParent());
    // These keys point Robolectric at the merged manifest, the resource apk, the assets and the
    // package. The paths are relative, so tests must run with the project root as the working
    // directory.
    Files.writeString(cfg, "android_merged_manifest=src/main/AndroidManifest.xml\nandroid_resource_apk=target/resources.ap_\n"
        + "android_merged_assets=target/merged-assets\nandroid_custom_package=" + m.group(1) + "\n");
  }

  static void aapt(String... args) throws Exception {
    List<String> cmd = new ArrayList<>(List.of("aapt"));
    cmd.addAll(List.of(args));
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    StringBuilder err = new StringBuilder();
    try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
      // stderr is merged into stdout and read to the end before waitFor, so a full pipe cannot
      // stall aapt. ResourceType warnings and blank lines are dropped.
      for (String l; (l = r.readLine()) != null; ) if (!l.startsWith("ResourceType W ") && !l.isBlank()) err.append(l).append('\n');
    }
    if (p.waitFor() != 0) throw new IllegalStateException("aapt failed:\n" + err);
    if (err.length() > 0) System.out.print(err);
  }

  // each target/aar*/NAME.aar is unzipped to target/aar*/NAME/; its classes.jar and libs/*.jar go to classes
  static void unpack(Path aarDir, Path classes) throws IOException {
    if (!Files.isDirectory(aarDir)) return;
    try (DirectoryStream<Path> ds = Files.newDirectoryStream(aarDir, "*.aar")) {
      for (Path aar : ds) {
        Path dir = aarDir.resolve(aar.getFileName().toString().replace(".aar", ""));
        unzip(Files.newInputStream(aar), dir);
        for (Path jar : files(dir)) {
          String rel = dir.relativize(jar).toString();
          // Only the root classes.jar and the jars under libs/ are merged into one classes dir.
          // Because files() sorts its result, libs jars are unpacked after classes.jar and
          // overwrite any class file at the same path.
          if (rel.equals("classes.jar") || (rel.startsWith("libs/") && rel.endsWith(".jar"))) unzip(Files.newInputStream(jar), classes);
        }
      }
    }
  }

  static void unzip(InputStream in, Path to) throws IOException {
    try (java.util.zip.ZipInputStream z = new java.util.zip.ZipInputStream(in)) {
      for (java.util.zip.ZipEntry e; (e = z.getNextEntry()) != null; ) {
        // Entry names are resolved and normalized first, so a name such as ../x, which lands
        // outside the target dir, fails startsWith and is skipped.
        Path f = to.resolve(e.getName()).normalize();
        // Directory entries are skipped because parent dirs are created for each file. MF, SF, RSA
        // and DSA files directly in META-INF are skipped, so none from one jar lands among classes
        // merged from the others; META-INF files in deeper folders are still copied.
        if (!f.startsWith(to) || e.isDirectory() || e.getName().matches("META-INF/[^/]*\\.(MF|SF|RSA|DSA)")) continue;
        Files.createDirectories(f.getParent());
        Files.copy(z, f, StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }

  static String read(Path p) throws IOException { return Files.readString(p, StandardCharsets.UTF_8); }

  static List<Path> files(Path dir) throws IOException {
    if (!Files.isDirectory(dir)) return List.of();
    // A missing directory gives an empty list; otherwise the result is every regular file below
    // it, at any depth, in sorted order.
    try (Stream<Path> s = Files.walk(dir)) { return s.filter(Files::isRegularFile).sorted().collect(Collectors.toList()); }
  }

  // ---- patch ----
  static final Pattern MACRO = Pattern.compile("\\s*<macro name=\"([^\"]+)\">([^<]*)</macro>");
  /**
   * Matches a dimen whose value ends in % or %p, such as 50% or -12.5%p; the loop below rewrites
   * it as a fraction item.
   */
  static final Pattern FRACTION = Pattern.compile("<dimen name=\"([^\"]+)\">(-?[0-9.]+%p?)</dimen>");
  /**
   * These two patterns match only self-closing android: attr redeclarations that have a format, in
   * either attribute order; the format is then dropped.
   */
  static final Pattern ATTR_FORMAT = Pattern.compile("<attr format=\"[^\"]*\" name=\"(android:[^\"]+)\"/>");
  static final Pattern ATTR_FORMAT2 = Pattern.compile("<attr name=\"(android:[^\"]+)\" format=\"[^\"]*\"/>");

  /**
   * Runs in two passes. The first pass collects macros from every XML file of every AAR, so a
   * macro defined in one library can be inlined in another; a later definition with the same name
   * overwrites an earlier one.
   */
  static void patch(Path aarDir) throws IOException {
    Map<String, String> macros = new HashMap<>();
    List<Path> all = new ArrayList<>();
    for (Path aar : list(aarDir)) all.addAll(files(aar.resolve("res")));
    for (Path f : all) {
      if (!f.toString().endsWith(".xml")) continue;
      Matcher m = MACRO.matcher(read(f));
      while (m.find()) macros.put(m.group(1), m.group(2).trim());
    }
    int changed = 0;
    for (Path f : all) {
      if (!f.toString().endsWith(".xml")) continue;
      String s = read(f), o = s;
      boolean values = f.getParent().getFileName().toString().startsWith("values");
      if (values) {
        s = s.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
        s = s.replaceAll("<id name=\"([^\"]+)\"></id>", "<item type=\"id\" name=\"$1\"/>");
        s = MACRO.matcher(s).replaceAll("");
        s = FRACTION.matcher(s).replaceAll("<item type=\"dimen\" format=\"fraction\" name=\"$1\">$2</item>");
        s = ATTR_FORMAT.matcher(s).replaceAll("<attr name=\"$1\"/>");
        s = ATTR_FORMAT2.matcher(s).replaceAll("<attr name=\"$1\"/>");
      } else {
        // Only a reference at the start of a quoted value changes; for example "@id/title" becomes
        // "@+id/title", so an id used in a layout is also declared there.
        s = s.replace("\"@id/", "\"@+id/");
      }
      // Up to five rounds let macros whose values refer to other macros resolve. An unknown name
      // is put back unchanged, so a file with one runs all five rounds and still contains @macro/.
      for (int i = 0; i < 5 && s.contains("@macro/"); i++) {
        Matcher m = Pattern.compile("@macro/([A-Za-z0-9_.]+)").matcher(s);
        StringBuilder b = new StringBuilder();
        while (m.find()) m.appendReplacement(b, Matcher.quoteReplacement(macros.getOrDefault(m.group(1), m.group())));
        m.appendTail(b);
        s = b.toString();
      }
      if (!s.equals(o)) { Files.writeString(f, s, StandardCharsets.UTF_8); changed++; }
    }
    System.out.println("AndroidRes patch: " + changed + " files rewritten, " + macros.size() + " macros inlined");
  }

  static List<Path> list(Path dir) throws IOException {
    // Unlike files(), this throws when the directory does not exist, so target/aar must exist
    // before patch or rlibs run. Only direct subdirectories are returned, sorted.
    try (Stream<Path> s = Files.list(dir)) { return s.filter(Files::isDirectory).sorted().collect(Collectors.toList()); }
  }

  // ---- stub ----
  static void stub(Path androidAll, String frameworkRes, Path out) throws Exception {
    Set<String> have = new HashSet<>();
    Process p = new ProcessBuilder("aapt", "dump", "resources", frameworkRes).redirectErrorStream(true).start();
    // The dump writes names with dots where R fields use underscores, so
    // android:style/Theme.Material is stored as style/Theme_Material to match the field names
    // below.
    Matcher m = Pattern.compile("android:([a-z]+)/([A-Za-z0-9_.]+):").matcher(new String(p.getInputStream().readAllBytes()));
    while (m.find()) have.add(m.group(1) + "/" + m.group(2).replace('.', '_'));
    p.waitFor();
    StringBuilder pub = new StringBuilder(), defs = new StringBuilder();
    int n = 0;
    try (URLClassLoader cl = new URLClassLoader(new URL[] {androidAll.toUri().toURL()}, null)) {
      for (String type : List.of("attr", "color", "string", "dimen", "id", "integer", "bool", "drawable")) {
        Class<?> c = Class.forName("android.R$" + type, false, cl);
        Integer typeByte = null;
        for (java.lang.reflect.Field f : c.getFields()) {
          if (f.getType() != int.class || have.contains(type + "/" + f.getName())) continue;
          int id = f.getInt(null);
          // The third byte of an id is its type; for example 0x0101056e gives 0x01. Only the first
          // type byte seen for each type is kept. getFields order is unspecified, so which block
          // counts as first is not fixed.
          int tb = (id >> 16) & 0xff;
          if (typeByte == null) typeByte = tb;
          if (tb != typeByte) continue; // a second type block for the same type: aapt 1 can't express it
          String name = f.getName();
          pub.append(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>%n", type, name, id));
          // Each stubbed resource gets a placeholder value of its type so the id pinned in
          // public.xml has a definition. Attrs accept every listed format, strings hold their own
          // name, and drawables are a transparent color.
          defs.append(switch (type) {
            case "attr" -> "  <attr name=\"" + name + "\" format=\"reference|string|integer|boolean|color|float|dimension|fraction\"/>\n";
            case "color" -> "  <color name=\"" + name + "\">#ff000000</color>\n";
            case "string" -> "  <string name=\"" + name + "\">" + name + "</string>\n";
            case "dimen" -> "  <dimen name=\"" + name + "\">0dp</dimen>\n";
            case "id" -> "  <item type=\"id\" name=\"" + name + "\"/>\n";
            case "integer" -> "  <integer name=\"" + name + "\">0</integer>\n";
            case "bool" -> "  <bool name=\"" + name + "\">false</bool>\n";
            default -> "  <item type=\"drawable\" name=\"" + name + "\">#00000000</item>\n";
          });
          n++;
        }
      }
    }
    Path values = out.resolve("res/values");
    Files.createDirectories(values);
    Files.writeString(values.resolve("public.xml"), "<resources>\n" + pub + "</resources>\n");
    Files.writeString(values.resolve("stub.xml"), "<resources>\n" + defs + "</resources>\n");
    Files.writeString(out.resolve("AndroidManifest.xml"),
        "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"android\"/>\n");
    System.out.println("AndroidRes stub: " + n + " framework resources");
  }

  // ---- rlibs ----
  static void rlibs(Path aarDir, Path appRTxt, Path outSrc) throws IOException {
    // Keys are the type and name from the app's R.txt; the line int drawable icon 0x7f020001 is
    // stored under "drawable icon". The split limit of 4 keeps an int[] value that contains spaces
    // whole.
    Map<String, String> app = new HashMap<>();
    for (String line : Files.readAllLines(appRTxt)) {
      String[] w = line.split(" ", 4);
      if (w.length == 4) app.put(w[1] + " " + w[2], line);
    }
    int n = 0;
    Set<String> done = new HashSet<>();
    for (Path aar : list(aarDir)) {
      Path rtxt = aar.resolve("R.txt"), manifest = aar.resolve("AndroidManifest.xml");
      // An AAR is skipped if it lacks a non-empty R.txt or a manifest. It is also skipped if an
      // earlier AAR in sorted order already wrote its package.
      if (!Files.isRegularFile(rtxt) || Files.size(rtxt) == 0 || !Files.isRegularFile(manifest)) continue;
      Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(read(manifest));
      if (!m.find() || !done.add(m.group(1))) continue;
      String pkg = m.group(1);
      Map<String, StringBuilder> types = new TreeMap<>();
      for (String line : Files.readAllLines(rtxt)) {
        String[] w = line.split(" ", 4);
        if (w.length < 4) continue;
        // Only names that the app's R.txt has are written, with the app's Java type and value, so
        // the library R class shares the app's final ids.
        String real = app.get(w[1] + " " + w[2]);
        if (real == null) continue;
        String[] r = real.split(" ", 4);
        // A value such as { 0x7f010001, 0x7f010002 } loses its braces and the spaces at its ends
        // and is wrapped again; an empty array still yields valid Java.
        String value = r[0].equals("int[]") ? "{ " + r[3].replaceAll("[{}]", "").trim() + " }" : r[3];
        types.computeIfAbsent(w[1], k -> new StringBuilder())
            .append("    public static final ").append(r[0]).append(' ').append(w[2]).append(" = ").append(value).append(";\n");
      }
      StringBuilder src = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
      types.forEach((t, b) -> src.append("  public static final class ").append(t).append(" {\n").append(b).append("  }\n"));
      src.append("}\n");
      Path dir = outSrc.resolve(pkg.replace('.', '/'));
      Files.createDirectories(dir);
      Files.writeString(dir.resolve("R.java"), src.toString());
      n++;
    }
    System.out.println("AndroidRes rlibs: " + n + " library R classes");
  }
}
