// Prepares AAR dependencies for a plain Maven build of Android code tested with Robolectric.
// Run by maven-antrun-plugin as a JDK 17+ single-file program:  java tools/AndroidPrep.java key=value ...
// Needs only the JDK and Debian's aapt (v1) + android-framework-res.
//
//  1. unzips every AAR listed in the class-path files written by dependency:build-classpath (work/aar/<key>),
//     ordered so that a library comes before the libraries it depends on (POMs next to the AARs)
//  2. extracts each AAR's classes.jar (+ libs/*.jar) into target/classes (test-scoped AARs: target/test-classes)
//  3. copies the app's and each AAR's res/ into work/res/<key>, rewritten so that aapt v1 (Android 10) with the
//     API-29 framework-res.apk accepts what aapt2 accepted:
//       - folders qualified -v30 and above are dropped (maxResSdk=29)
//       - aapt2 <macro>s are expanded; <id name=x/> -> <item type="id">; <dimen>30%</dimen> -> fraction <item>;
//         <overlayable>/<staging-public-group> dropped; duplicate/formatted android: attrs in styleables fixed
//       - android: attributes / style items / references the API-29 framework lacks are removed (styleable
//         entries such as android:lStar are remembered and put back into R.styleable, see 5.)
//       - res/navigation -> res/xml (aapt v1 has no navigation type; R.navigation.x aliases R.xml.x)
//       - every @id/x referenced anywhere is declared (aapt v1 rejects forward references)
//  4. merges library manifests into the app manifest (simple merger: components, permissions, meta-data,
//     ${applicationId}); tools: attributes and tools:node="remove" elements are dropped
//  5. runs aapt package -> work/resources.apk (+ R.txt), then writes R.java for the app package and for
//     every library package (symbols from each AAR's R.txt, values from the final table)
//  6. writes BuildConfig.java, and ViewBinding classes for the app's layouts when androidx.databinding:viewbinding
//     is a dependency
//  7. writes com/android/tools/test_config.properties (Robolectric's build-system API) into test classes.
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.MessageDigest;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.xml.parsers.*;
import javax.xml.transform.*;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

/**
 * All state is static and shared by one run of main, so the steps must keep their order:
 * loadFramework fills fwPublic and fwAll before any fwHas call, collectMacros must see every AAR
 * before sanitizeResDir expands macros, and sanitizeResDir fills referencedIds, navigationAliases
 * and strippedStyleableAttrs, which are read only after aapt has produced R.txt.
 */
public class AndroidPrep {
  static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
  static final String TOOLS_NS = "http://schemas.android.com/tools";
  /**
   * Only the resource-step stamp includes this number, so raising it reruns steps 3 to 7 but
   * neither re-unzips AARs nor re-extracts their classes.
   */
  static final int VERSION = 4; // cache key (the hash of this file is part of it too)

  /**
   * Filled from key=value arguments; a later duplicate key overwrites an earlier one, and an
   * argument with no '=' or starting with '=' is ignored.
   */
  static Map<String, String> opt = new HashMap<>();
  static Path work;
  /**
   * Resource folders qualified -vN with N above this value are skipped entirely; default 29.
   */
  static int maxResSdk;
  static boolean verbose;
  /** public framework resources known to aapt's framework-res.apk: type -> names */
  static Map<String, Set<String>> fwPublic = new HashMap<>(), fwAll = new HashMap<>();
  /** macros collected from all AARs */
  static Map<String, String> macros = new HashMap<>();
  /** styleable -> (android attr name -> framework id) removed because aapt's framework lacks them */
  static Map<String, Map<String, Integer>> strippedStyleableAttrs = new TreeMap<>();
  /**
   * Collected by every step; only the count is always printed, and the texts are printed only when
   * verbose is set.
   */
  static List<String> warnings = new ArrayList<>();
  /** navigation graphs compiled as xml resources; R.navigation.x is generated as an alias of R.xml.x */
  static Set<String> navigationAliases = new TreeSet<>();
  /** every @id/x referenced by any resource */
  static Set<String> referencedIds = new TreeSet<>();
  static final Pattern ID_REF = Pattern.compile("(?<![\\w+:])@id/([\\w.]+)");

  /**
   * key names the unpack folder under work/aar and the res copy under work/res; test sends the
   * classes to test-classes; pkg comes from the AAR manifest and may be null.
   */
  record Aar(String key, Path file, boolean test, Path dir, String pkg) {}

  public static void main(String[] args) throws Exception {
    // Options are parsed first because every later step reads opt.
    for (String a : args) {
      int i = a.indexOf('=');
      if (i > 0) opt.put(a.substring(0, i), a.substring(i + 1));
    }
    long t0 = System.currentTimeMillis();
    work = Paths.get(req("work")).toAbsolutePath();
    maxResSdk = Integer.parseInt(opt.getOrDefault("maxResSdk", "29"));
    verbose = Boolean.parseBoolean(opt.getOrDefault("verbose", "false"));
    Files.createDirectories(work);

    List<Path> mainAarFiles = readClasspathFile(req("mainAars"));
    List<Path> testAarFiles = readClasspathFile(req("testAars"));
    // An AAR listed in both class-path files is treated as main only.
    testAarFiles.removeAll(mainAarFiles);

    // ---- 1. unzip AARs (cached by file name + size + mtime)
    List<Aar> aars = new ArrayList<>();
    for (Path f : mainAarFiles) aars.add(unpack(f, false));
    for (Path f : testAarFiles) aars.add(unpack(f, true));
    // The dependency order decides which AAR's assets, resources and R package win, so every later
    // loop uses this list.
    aars = orderByDependencies(aars);

    // ---- 2. library classes onto the class paths (a marker per output dir; re-extracted when the AAR set changes)
    Path classes = Paths.get(req("classes")), testClasses = Paths.get(req("testClasses"));
    // Main and test AARs go to separate folders, each with its own stamp, so a change on one side
    // does not re-extract the other.
    for (boolean test : new boolean[] {false, true}) {
      Path dest = test ? testClasses : classes;
      List<Aar> these = aars.stream().filter(a -> a.test == test).collect(Collectors.toList());
      // The stamp covers only the AAR paths of this side, in dependency order, so reordering or
      // adding one AAR re-extracts all of them.
      String st = stamp(these.stream().map(a -> a.file.toString()).collect(Collectors.toList()));
      Path marker = dest.resolve("META-INF/aar-classes.stamp");
      if (st.equals(readOr(marker, ""))) continue;
      for (Aar a : these) {
        List<Path> jars = new ArrayList<>();
        // classes.jar comes before the libs jars, which are sorted by name; a later jar's entry
        // replaces an earlier one except for merged ServiceLoader files.
        if (Files.exists(a.dir.resolve("classes.jar"))) jars.add(a.dir.resolve("classes.jar"));
        Path libs = a.dir.resolve("libs");
        if (Files.isDirectory(libs))
          try (Stream<Path> s = Files.list(libs)) {
            s.filter(p -> p.toString().endsWith(".jar")).sorted().forEach(jars::add);
          }
        for (Path j : jars) extractJar(j, dest);
      }
      Files.createDirectories(marker.getParent());
      // Written only after every jar was extracted, so a failure part-way leaves the old stamp and
      // the next run extracts again.
      Files.writeString(marker, st);
    }

    // ---- inputs of the resource step; skip everything below when unchanged
    Path appManifest = Paths.get(req("manifest"));
    Path appRes = Paths.get(req("res"));
    Path appAssets = Paths.get(opt.getOrDefault("assets", "src/main/assets"));
    Path testConfig = testClasses.resolve("com/android/tools/test_config.properties");
    Path rOut = Paths.get(req("rOut"));
    List<String> inputs = new ArrayList<>();
    // The first line ties the stamp to the tool version, maxResSdk, all options in sorted order
    // and this source file's hash, so changing any of them reruns the resource steps.
    inputs.add("v" + VERSION + " " + maxResSdk + " " + new TreeMap<>(opt) + " " + selfHash());
    // Each AAR is listed with its test flag in dependency order, so a changed order also changes
    // the stamp.
    for (Aar a : aars) inputs.add(a.file + " " + a.test);
    // Every file under the manifest, res and assets paths adds its size and modification time; a
    // missing path adds a single "-" line.
    for (Path p : List.of(appManifest, appRes, appAssets)) listTree(p, inputs);
    String resStamp = stamp(inputs);
    Path resMarker = work.resolve("resources.stamp");
    // The outputs are checked as well because they live in target folders that can be deleted
    // while work/ survives.
    if (resStamp.equals(readOr(resMarker, "")) && Files.exists(testConfig) && Files.isDirectory(rOut)) {
      System.out.println("[android-prep] up to date (" + aars.size() + " AARs)");
      return;
    }

    // Must run before sanitizing, since fwHas answers from the maps this call fills.
    loadFramework(req("framework"));

    // ---- 3. sanitize library resources
    Path resRoot = work.resolve("res");
    // The whole tree is rebuilt so folders of AARs no longer on the class path do not reach aapt.
    deleteTree(resRoot);
    List<Path> libResDirs = new ArrayList<>();
    // Macros of all AARs are gathered before any file is rewritten, so a library can use a macro
    // defined by another one; the first definition in dependency order wins.
    for (Aar a : aars) collectMacros(a.dir.resolve("res"));
    for (Aar a : aars) {
      Path res = a.dir.resolve("res");
      if (!Files.isDirectory(res) || isEmptyDir(res)) continue;
      Path out = resRoot.resolve(a.key);
      sanitizeResDir(res, out);
      libResDirs.add(out);
    }
    // the app's own resources get the same treatment (cheap, and keeps the rules uniform)
    Path appResOut = resRoot.resolve("_app");
    // An empty folder is created when the app has no res, so the -S argument below always names an
    // existing folder.
    if (Files.isDirectory(appRes)) sanitizeResDir(appRes, appResOut); else Files.createDirectories(appResOut);
    // aapt2 accepts @id/x before/without any @+id/x; aapt v1 does not: declare every referenced id
    Path idsOut = resRoot.resolve("_ids");
    Files.createDirectories(idsOut.resolve("values"));
    StringBuilder ids = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
    // One declaration per id referenced anywhere, in sorted order, e.g. "@id/title" gives <item
    // type="id" name="title"/>.
    for (String id : referencedIds) ids.append("  <item type=\"id\" name=\"").append(id).append("\"/>\n");
    Files.writeString(idsOut.resolve("values/ids.xml"), ids.append("</resources>\n").toString());
    // Added last, after all library folders; the summary line subtracts one for it.
    libResDirs.add(idsOut);

    // ---- assets: app first, then libraries (first one wins)
    Path assetsOut = work.resolve("assets");
    deleteTree(assetsOut);
    Files.createDirectories(assetsOut);
    // copyTree without overwrite keeps the first file at each path, so the app's assets beat
    // library assets and a consumer beats its dependencies.
    if (Files.isDirectory(appAssets)) copyTree(appAssets, assetsOut, false);
    for (Aar a : aars) if (Files.isDirectory(a.dir.resolve("assets"))) copyTree(a.dir.resolve("assets"), assetsOut, false);

    // ---- 4. manifest
    Path mergedManifest = work.resolve("AndroidManifest.xml");
    String appPkg = mergeManifests(appManifest, aars, mergedManifest);

    // ---- 5. aapt
    Path apk = work.resolve("resources.apk");
    Path aaptGen = work.resolve("aapt-gen");
    deleteTree(aaptGen);
    Files.createDirectories(aaptGen);
    Files.deleteIfExists(apk);
    // --auto-add-overlay lets the later -S folders add resources the first one lacks, and
    // --output-text-symbols writes R.txt into work, which is parsed below.
    List<String> cmd = new ArrayList<>(List.of(opt.getOrDefault("aapt", "aapt"), "package", "-f", "--auto-add-overlay",
        "--no-version-vectors", "-M", mergedManifest.toString(), "-I", req("framework"),
        "-A", assetsOut.toString(), "-F", apk.toString(), "-J", aaptGen.toString(),
        "--output-text-symbols", work.toString()));
    // The manifest package is renamed only when an applicationId option differs from the
    // namespace.
    if (!applicationId(appPkg).equals(appPkg)) cmd.addAll(List.of("--rename-manifest-package", applicationId(appPkg)));
    cmd.addAll(List.of("-S", appResOut.toString()));
    // aapt v1 gives precedence to the leftmost -S folder with a match, so the app overrides
    // libraries and, by the ordering above, a library overrides its dependencies.
    for (Path d : libResDirs) cmd.addAll(List.of("-S", d.toString()));
    run(cmd);

    // ---- R classes
    deleteTree(rOut);
    SymbolTable table = SymbolTable.parse(work.resolve("R.txt"), true);
    // Framework attrs hidden from aapt are put back into the styleable arrays before any R is
    // written, so every package sees the same indices.
    table.restoreStyleableAttrs(strippedStyleableAttrs);
    for (String n : navigationAliases) {
      String v = table.get("xml", n);
      // R.navigation.x gets the value of R.xml.x; a graph with no xml entry in the final table
      // gets no alias.
      if (v != null) table.ints.computeIfAbsent("navigation", k -> new LinkedHashMap<>()).put(n, v);
    }
    int rCount = 0, missing = 0;
    // The app R gets every symbol of the final table (wanted is null).
    writeR(rOut, appPkg, table, null);
    // One R per package: the app package is taken first, and for libraries sharing a package only
    // the first in dependency order writes it.
    Set<String> done = new HashSet<>(Set.of(appPkg));
    for (Aar a : aars) {
      Path rtxt = a.dir.resolve("R.txt");
      // Libraries with no manifest package, no R.txt or an empty R.txt get no R class.
      if (a.pkg == null || !done.add(a.pkg) || !Files.exists(rtxt) || Files.size(rtxt) == 0) continue;
      SymbolTable wanted = SymbolTable.parse(rtxt, false);
      // Each library R lists the symbols of its own R.txt but takes their values from the final
      // table; absent ones are counted and written as 0.
      missing += writeR(rOut, a.pkg, table, wanted);
      rCount++;
    }

    // ---- BuildConfig + ViewBinding classes (what AGP would generate)
    writeBuildConfig(rOut, appPkg, mergedManifest);
    // ViewBinding support is detected from the manifest package of the unpacked AARs, not from
    // Maven coordinates.
    boolean viewBinding = aars.stream().anyMatch(a -> "androidx.viewbinding".equals(a.pkg));
    // Bindings are generated from the app's own res folder, not from the sanitized copy.
    int bindings = viewBinding && Files.isDirectory(appRes) ? writeViewBindings(rOut, appPkg, appRes) : 0;

    // ---- 6. Robolectric build-system API
    Files.createDirectories(testConfig.getParent());
    // Robolectric reads these three keys to find the merged manifest, the compiled resources and
    // the R package.
    Files.writeString(testConfig, "android_merged_manifest=" + mergedManifest + "\n"
        + "android_resource_apk=" + apk + "\n"
        + "android_custom_package=" + appPkg + "\n");
    // The stamp is written last, so a run that fails anywhere before repeats all resource steps
    // next time.
    Files.writeString(resMarker, resStamp);
    for (String w : warnings) if (verbose) System.out.println("[android-prep] note: " + w);
    int restored = strippedStyleableAttrs.values().stream().mapToInt(Map::size).sum();
    System.out.printf("[android-prep] %d AARs, %d resource dirs, R for %s + %d libraries (%d library symbols not in final table),"
        + " %d view bindings, %d rewrites, %d styleable attrs re-added; %d ms%n",
        aars.size(), libResDirs.size() - 1, appPkg, rCount, missing, bindings, warnings.size(), restored, System.currentTimeMillis() - t0);
    if (!verbose && (missing > 0 || !warnings.isEmpty())) System.out.println("[android-prep] details: mvn ... -Dandroid.prep.verbose=true");
  }

  // ------------------------------------------------------------------------------------------------
  /** hash of this source file (java launches it in source-file mode), so editing the tool invalidates caches */
  static String selfHash() {
    // Returns the SHA-256 of the file's text when a process argument names an existing
    // AndroidPrep.java; otherwise "?", and the stamp no longer follows edits to the tool.
    try {
      for (String a : ProcessHandle.current().info().arguments().orElse(new String[0]))
        if (a.endsWith("AndroidPrep.java") && Files.exists(Paths.get(a))) return stamp(List.of(Files.readString(Paths.get(a))));
    } catch (Exception e) {
      // fall through
    }
    return "?";
  }

  /**
   * Fails with the expected key=value form when a required option is absent.
   */
  static String req(String k) {
    String v = opt.get(k);
    if (v == null) throw new IllegalArgumentException("missing argument " + k + "=...");
    return v;
  }

  /**
   * The file holds one path-separator-joined line; entries not ending in .aar, such as plain jars,
   * are dropped, and an empty file gives an empty list.
   */
  static List<Path> readClasspathFile(String f) throws IOException {
    String s = Files.readString(Paths.get(f)).trim();
    List<Path> r = new ArrayList<>();
    if (s.isEmpty()) return r;
    for (String p : s.split(File.pathSeparator)) if (p.endsWith(".aar")) r.add(Paths.get(p));
    return r;
  }

  /**
   * With localRepo set and the AAR inside it, the key is the group path joined by dots plus the
   * file name, e.g. repo/androidx/core/core/1.9.0/core-1.9.0.aar gives "androidx.core.core-1.9.0";
   * otherwise it is only the file name without .aar.
   */
  static Aar unpack(Path aar, boolean test) throws IOException {
    // key: groupId.artifactId-version, derived from the local-repository layout when possible
    String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
    Path versionDir = aar.getParent(), artifactDir = versionDir.getParent();
    String key = name;
    Path repoRoot = Paths.get(opt.getOrDefault("localRepo", ""));
    if (!opt.getOrDefault("localRepo", "").isEmpty() && aar.startsWith(repoRoot)) {
      Path groupPath = repoRoot.relativize(artifactDir.getParent());
      key = groupPath.toString().replace(File.separatorChar, '.') + "." + name;
    }
    Path dir = work.resolve("aar").resolve(key);
    // The marker records size and modification time; a difference in either deletes the folder and
    // unzips again.
    String st = Files.size(aar) + " " + Files.getLastModifiedTime(aar).toMillis();
    Path marker = dir.resolve(".unpacked");
    if (!st.equals(readOr(marker, ""))) {
      deleteTree(dir);
      unzip(aar, dir);
      // Written after unzipping, so an interrupted unzip is redone next run.
      Files.writeString(marker, st);
    }
    String pkg = null;
    Path m = dir.resolve("AndroidManifest.xml");
    if (Files.exists(m)) {
      // The first package="..." in the raw manifest text is taken; pkg stays null when there is
      // none.
      Matcher mm = Pattern.compile("package\\s*=\\s*\"([^\"]+)\"").matcher(Files.readString(m));
      if (mm.find()) pkg = mm.group(1);
    }
    return new Aar(key, aar, test, dir, pkg);
  }

  /** Libraries before the libraries they depend on (so a library overrides its dependencies' resources),
   *  using the POM next to each AAR in the local repository; stable otherwise. */
  static List<Aar> orderByDependencies(List<Aar> aars) {
    Map<String, Aar> byGa = new LinkedHashMap<>();
    Map<Aar, Set<String>> deps = new HashMap<>();
    for (Aar a : aars) {
      Path pom = Paths.get(a.file.toString().replaceAll("\\.aar$", ".pom"));
      String ga = null;
      Set<String> d = new LinkedHashSet<>();
      try {
        String x = Files.readString(pom);
        // The dependencies and parent blocks are removed so that the first groupId and artifactId
        // left are the project's own; the greedy match removes everything from the first
        // <dependencies> to the last </dependencies>.
        String noDeps = x.replaceAll("(?s)<dependencies>.*</dependencies>", "").replaceAll("(?s)<parent>.*?</parent>", "");
        Matcher g = Pattern.compile("<groupId>([^<]+)</groupId>").matcher(noDeps);
        Matcher ar = Pattern.compile("<artifactId>([^<]+)</artifactId>").matcher(noDeps);
        if (ar.find()) {
          String gid = g.find() ? g.group(1).trim() : null;
          // A POM without its own groupId inherits it from the parent block, read from the full
          // text; with neither, the group is the empty string.
          if (gid == null) {
            Matcher pg = Pattern.compile("(?s)<parent>.*?<groupId>([^<]+)</groupId>").matcher(x);
            gid = pg.find() ? pg.group(1).trim() : "";
          }
          ga = gid + ":" + ar.group(1).trim();
        }
        // Dependency coordinates come from the text with dependencyManagement removed, so managed
        // versions do not count as edges; scope and optional flags are not read.
        Matcher dm = Pattern.compile("(?s)<dependency>.*?<groupId>([^<]+)</groupId>.*?<artifactId>([^<]+)</artifactId>.*?</dependency>")
            .matcher(x.replaceAll("(?s)<dependencyManagement>.*?</dependencyManagement>", ""));
        while (dm.find()) d.add(dm.group(1).trim() + ":" + dm.group(2).trim());
      } catch (IOException e) {
        // no POM: keep class-path order
      }
      // When two AARs share coordinates, the first in list order is the one dependency edges point
      // to.
      if (ga != null) byGa.putIfAbsent(ga, a);
      deps.put(a, d);
    }
    // DFS post-order over "depends on", then reverse -> consumers first
    List<Aar> out = new ArrayList<>();
    Set<Aar> seen = new HashSet<>();
    for (Aar a : aars) visit(a, byGa, deps, seen, out);
    // Example: A depends on B; visiting A visits B first, giving [B, A], reversed to [A, B], so
    // the consumer A comes first.
    Collections.reverse(out);
    return out;
  }

  /**
   * seen stops revisits and cycles; a dependency coordinate with no AAR in byGa, such as a plain
   * jar, is ignored.
   */
  static void visit(Aar a, Map<String, Aar> byGa, Map<Aar, Set<String>> deps, Set<Aar> seen, List<Aar> out) {
    if (!seen.add(a)) return;
    for (String d : deps.getOrDefault(a, Set.of())) {
      Aar b = byGa.get(d);
      if (b != null) visit(b, byGa, deps, seen, out);
    }
    out.add(a);
  }

  static void unzip(Path zip, Path dest) throws IOException {
    Files.createDirectories(dest);
    try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(Files.newInputStream(zip)))) {
      for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
        Path p = dest.resolve(e.getName()).normalize();
        // An entry whose normalized path leaves dest, such as "../x", is skipped.
        if (!p.startsWith(dest)) continue;
        if (e.isDirectory()) { Files.createDirectories(p); continue; }
        Files.createDirectories(p.getParent());
        Files.copy(in, p, StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }

  static void extractJar(Path jar, Path dest) throws IOException {
    try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(Files.newInputStream(jar)))) {
      for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
        String n = e.getName();
        // Directory entries are skipped because parents are created per file; each jar's
        // MANIFEST.MF and signature files are not copied into the shared folder.
        if (e.isDirectory() || n.equals("META-INF/MANIFEST.MF") || n.matches("META-INF/[^/]+\\.(SF|RSA|DSA|EC)")) continue;
        Path p = dest.resolve(n).normalize();
        // As in unzip, an entry resolving outside dest is skipped.
        if (!p.startsWith(dest)) continue;
        Files.createDirectories(p.getParent());
        // A ServiceLoader file already written by an earlier jar gets this jar's lines appended,
        // with a newline inserted when the old text lacks one; every other existing file is
        // replaced.
        if (n.startsWith("META-INF/services/") && Files.exists(p)) { // merge ServiceLoader files
          String old = Files.readString(p), add = new String(in.readAllBytes(), StandardCharsets.UTF_8);
          Files.writeString(p, old.endsWith("\n") ? old + add : old + "\n" + add);
          continue;
        }
        Files.copy(in, p, StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }

  // ------------------------------------------------------------------------------------------------
  // framework resources known to aapt's -I framework-res.apk
  static void loadFramework(String apk) throws Exception {
    // Only "spec resource" lines of aapt's dump are used; the type and name go to fwAll, and the
    // name also goes to fwPublic when bit 0x40000000 of the flags is set, e.g. flags=0x40000000
    // fills both maps, flags=0x00000000 only fwAll.
    Process p = new ProcessBuilder(opt.getOrDefault("aapt", "aapt"), "dump", "resources", apk).redirectErrorStream(true).start();
    Pattern spec = Pattern.compile("spec resource 0x[0-9a-f]+ android:([\\w-]+)/([\\w.]+): flags=0x([0-9a-f]+)");
    try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
      for (String l; (l = r.readLine()) != null; ) {
        Matcher m = spec.matcher(l);
        if (!m.find()) continue;
        fwAll.computeIfAbsent(m.group(1), k -> new HashSet<>()).add(m.group(2));
        if ((Long.parseLong(m.group(3), 16) & 0x40000000L) != 0)
          fwPublic.computeIfAbsent(m.group(1), k -> new HashSet<>()).add(m.group(2));
      }
    }
    // The output is read to its end before waitFor; a non-zero exit or no public resource at all
    // aborts the run.
    if (p.waitFor() != 0 || fwPublic.isEmpty()) throw new IllegalStateException("aapt dump resources " + apk + " failed");
  }

  /**
   * priv selects every framework resource, as "@*android:" references may name non-public ones;
   * otherwise only public names count.
   */
  static boolean fwHas(String type, String name, boolean priv) {
    return (priv ? fwAll : fwPublic).getOrDefault(type, Set.of()).contains(name);
  }

  /**
   * Groups: 1 is '@' or '?', 2 a '*' for private access, 3 the optional type and 4 the name.
   */
  static final Pattern FW_REF = Pattern.compile("([@?])(\\*?)android:(?:([\\w-]+)/)?([\\w.]+)");

  /** true if the value references a framework resource that aapt's framework-res does not have */
  static boolean hasUnknownFwRef(String value) {
    Matcher m = FW_REF.matcher(value);
    while (m.find()) {
      String type = m.group(3) != null ? m.group(3) : (m.group(1).equals("?") ? "attr" : null);
      if (type == null) continue;
      if (!fwHas(type, m.group(4), !m.group(2).isEmpty())) return true;
    }
    return false;
  }

  // ------------------------------------------------------------------------------------------------
  // resources
  static final Pattern MACRO_DEF = Pattern.compile("(?s)<macro\\s+name=\"([^\"]+)\"\\s*>(.*?)</macro>");
  static final Pattern MACRO_REF = Pattern.compile("@(?:[\\w.]+:)?macro/([\\w.]+)");

  /**
   * Only values* folders are read, and only files whose text contains "<macro"; putIfAbsent keeps
   * the first definition met.
   */
  static void collectMacros(Path res) throws IOException {
    if (!Files.isDirectory(res)) return;
    try (Stream<Path> s = Files.list(res)) {
      for (Path d : s.filter(d -> d.getFileName().toString().startsWith("values")).collect(Collectors.toList()))
        try (Stream<Path> f = Files.list(d)) {
          for (Path x : f.filter(x -> x.toString().endsWith(".xml")).collect(Collectors.toList())) {
            String t = Files.readString(x);
            if (!t.contains("<macro")) continue;
            Matcher m = MACRO_DEF.matcher(t);
            while (m.find()) macros.putIfAbsent(m.group(1), m.group(2).trim());
          }
        }
    }
  }

  /**
   * Replacements are expanded recursively, and the depth limit of 20 stops a macro that refers to
   * itself; an unknown macro stays in place because appendReplacement copies the skipped text
   * along with the next segment, and the original string is returned when nothing matched.
   */
  static String expandMacros(String s, int depth) {
    if (depth > 20 || !s.contains("macro/")) return s;
    Matcher m = MACRO_REF.matcher(s);
    StringBuilder sb = new StringBuilder();
    boolean any = false;
    while (m.find()) {
      String v = macros.get(m.group(1));
      if (v == null) continue;
      any = true;
      m.appendReplacement(sb, Matcher.quoteReplacement(expandMacros(v, depth + 1)));
    }
    if (!any) return s;
    m.appendTail(sb);
    return sb.toString();
  }

  /**
   * Example: "values-v31" gives 31, above 29, so it is dropped; "layout-v21" is kept; a folder
   * with no -vN never matches.
   */
  static final Pattern VERSION_QUALIFIER = Pattern.compile("-v(\\d+)(?:-|$)");

  /**
   * Copies every top-level folder of res into out, renaming navigation folders and rewriting only
   * the XML files that need it; folders and files are sorted so runs are repeatable.
   */
  static void sanitizeResDir(Path res, Path out) throws Exception {
    Files.createDirectories(out);
    List<Path> dirs;
    try (Stream<Path> s = Files.list(res)) { dirs = s.filter(Files::isDirectory).sorted().collect(Collectors.toList()); }
    for (Path d : dirs) {
      String dn = d.getFileName().toString();
      Matcher vq = VERSION_QUALIFIER.matcher(dn);
      if (vq.find() && Integer.parseInt(vq.group(1)) > maxResSdk) {
        // The warning names the parent of res, which is the AAR key folder for libraries.
        warnings.add("dropped " + res.getParent().getFileName() + "/res/" + dn);
        continue;
      }
      if (dn.equals("navigation") || dn.startsWith("navigation-")) { // aapt v1 has no "navigation" type: use xml
        // "navigation-land" becomes "xml-land"; each file name without .xml is remembered so
        // R.navigation can alias R.xml later.
        dn = "xml" + dn.substring("navigation".length());
        try (Stream<Path> s = Files.list(d)) {
          s.forEach(f -> navigationAliases.add(f.getFileName().toString().replaceAll("\\.xml$", "")));
        }
      }
      Path od = out.resolve(dn);
      Files.createDirectories(od);
      List<Path> files;
      try (Stream<Path> s = Files.list(d)) { files = s.filter(Files::isRegularFile).sorted().collect(Collectors.toList()); }
      for (Path f : files) {
        Path of = od.resolve(f.getFileName());
        String fn = f.getFileName().toString();
        // Non-XML files such as images are copied unchanged.
        if (!fn.endsWith(".xml")) { link(f, of); continue; }
        String text = Files.readString(f, StandardCharsets.UTF_8);
        String orig = text;
        // Macros are expanded in every XML file, not only in values.
        text = expandMacros(text, 0);
        // References follow the folder rename: "@navigation/x" and "@+navigation/x" become
        // "@xml/x" and "@+xml/x".
        if (text.contains("@navigation/")) text = text.replaceAll("@(\\+?)navigation/", "@$1xml/");
        // Ids are collected after macro expansion, so ids referenced through a macro are declared
        // too.
        for (Matcher im = ID_REF.matcher(text); im.find(); ) referencedIds.add(im.group(1));
        if (dn.equals("values") || dn.startsWith("values-")) {
          // The cheap text test only decides whether to parse; sanitizeValues returns the text
          // unchanged when its DOM pass removed nothing.
          if (needsValuesRewrite(text)) text = sanitizeValues(text, f);
        } else if (needsXmlRewrite(text)) {
          text = sanitizeXmlFile(text, f);
        }
        // A rewritten file is the serialized DOM, which can differ from the source in formatting
        // and the XML declaration.
        if (text.equals(orig)) link(f, of); else Files.writeString(of, text, StandardCharsets.UTF_8);
      }
    }
  }

  /**
   * Matches attribute syntax such as android:layout_width= and rejects a match whose "android"
   * follows a word character or ':'.
   */
  static final Pattern ANDROID_ATTR = Pattern.compile("(?<![\\w:])android:([\\w]+)\\s*=");

  /**
   * True as soon as one android: attribute is not a public framework attr, or when any framework
   * reference in the text is unknown.
   */
  static boolean needsXmlRewrite(String text) {
    Matcher m = ANDROID_ATTR.matcher(text);
    while (m.find()) if (!fwHas("attr", m.group(1), false)) return true;
    return text.contains("android:") && hasUnknownFwRef(text);
  }

  /**
   * Deliberately broad: any "android:" text or styleable forces a DOM pass, and a false positive
   * costs only a parse.
   */
  static boolean needsValuesRewrite(String text) {
    return text.contains("<macro") || text.contains("<id ") || text.contains("<overlayable") || text.contains("staging-public-group")
        || text.contains("public-group") || text.contains("android:") || text.contains("<declare-styleable") || text.contains("%</dimen>");
  }

  /**
   * Namespace awareness is required because attributes are tested with getNamespaceURI and
   * getAttributeNS.
   */
  static DocumentBuilder db() throws Exception {
    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    f.setNamespaceAware(true);
    return f.newDocumentBuilder();
  }

  static String serialize(Document doc) throws Exception {
    Transformer t = TransformerFactory.newInstance().newTransformer();
    t.setOutputProperty(OutputKeys.ENCODING, "utf-8");
    StringWriter w = new StringWriter();
    t.transform(new DOMSource(doc), new StreamResult(w));
    return w.toString();
  }

  /**
   * Returns a snapshot of element children only, so callers can remove or replace children while
   * looping over it.
   */
  static List<Element> children(Element e) {
    List<Element> r = new ArrayList<>();
    for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) if (n instanceof Element) r.add((Element) n);
    return r;
  }

  static String sanitizeValues(String text, Path file) throws Exception {
    Document doc = db().parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
    Element root = doc.getDocumentElement();
    boolean changed = false;
    for (Element e : children(root)) {
      String tag = e.getTagName(), name = e.getAttribute("name");
      switch (tag) {
        // These aapt2-only elements are removed without replacement.
        case "macro": case "overlayable": case "staging-public-group": case "staging-public-group-final": case "public-group":
          root.removeChild(e); changed = true; continue;
        // Example: <id name="x"/> becomes <item name="x" type="id"/>; all other attributes and any
        // children are carried over.
        case "id": { // aapt2 shorthand
          Element item = doc.createElement("item");
          NamedNodeMap at = e.getAttributes();
          for (int i = 0; i < at.getLength(); i++) item.setAttribute(at.item(i).getNodeName(), at.item(i).getNodeValue());
          item.setAttribute("type", "id");
          while (e.getFirstChild() != null) item.appendChild(e.getFirstChild());
          root.replaceChild(item, e); changed = true; continue;
        }
        // A duplicate attr entry is removed (the first stays); an android: attr the public
        // framework lacks is removed and its framework id is looked up for restoring into R later;
        // a known android: attr keeps only its name, losing format and children.
        case "declare-styleable": {
          Set<String> seen = new HashSet<>();
          for (Element a : children(e)) {
            if (!a.getTagName().equals("attr")) continue;
            String an = a.getAttribute("name");
            if (!seen.add(an)) { e.removeChild(a); changed = true; continue; }
            if (an.startsWith("android:")) {
              // 8 is the length of "android:".
              String fa = an.substring(8);
              if (!fwHas("attr", fa, false)) {
                e.removeChild(a); changed = true;
                Integer id = frameworkAttrIdFromRtxt(file, name, fa);
                // The id is kept per styleable so restoreStyleableAttrs can put the attr back;
                // without an id the attr is lost from R and only a warning remains.
                if (id != null) strippedStyleableAttrs.computeIfAbsent(name, k -> new TreeMap<>()).put(fa, id);
                else warnings.add("styleable " + name + ": dropped android:" + fa + " (id unknown)");
              } else if (a.hasAttribute("format") || a.getFirstChild() != null) {
                a.removeAttribute("format");
                while (a.getFirstChild() != null) a.removeChild(a.getFirstChild());
                changed = true;
              }
            }
          }
          // A styleable itself is never removed, only some of its entries.
          continue;
        }
        case "style": {
          for (Element it : children(e)) {
            String in = it.getAttribute("name");
            // An item is removed when it names an unknown android: attr or its value references an
            // unknown framework resource.
            boolean bad = in.startsWith("android:") && !fwHas("attr", in.substring(8), false);
            if (!bad && hasUnknownFwRef(it.getTextContent())) bad = true;
            if (bad) { e.removeChild(it); changed = true; warnings.add(file.getParent().getFileName() + " style " + name + ": dropped " + in); }
          }
          // A parent that references an unknown framework style is replaced by an empty parent
          // rather than removing the whole style.
          if (hasUnknownFwRef(e.getAttribute("parent"))) { e.setAttribute("parent", ""); changed = true; }
          continue;
        }
        case "dimen":
          // Example: "30%" or "-50%p" becomes <item name=... type="dimen" format="fraction">; any
          // other dimen falls through to the default check.
          if (e.getTextContent().trim().matches("-?[\\d.]+%p?")) { // aapt2 accepts fractions in <dimen>; aapt v1 wants an <item>
            Element item = doc.createElement("item");
            item.setAttribute("name", name);
            item.setAttribute("type", "dimen");
            item.setAttribute("format", "fraction");
            item.setTextContent(e.getTextContent().trim());
            root.replaceChild(item, e); changed = true; continue;
          }
          // fall through
        default:
          // attr definitions are exempt; any other element whose text references an unknown
          // framework resource is removed whole, e.g. a <color> aliasing a missing @android:color.
          if (!tag.equals("attr") && hasUnknownFwRef(e.getTextContent())) {
            root.removeChild(e); changed = true; warnings.add(file + ": dropped " + tag + " " + name);
          }
      }
    }
    // The original text is returned when nothing changed, so the file can be copied byte for byte.
    return changed ? serialize(doc) : text;
  }

  /** removes attributes (and style/theme references) that aapt's framework does not know */
  static String sanitizeXmlFile(String text, Path file) throws Exception {
    Document doc = db().parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
    // A one-element array gives the lambda a flag it can set.
    boolean[] changed = {false};
    walk(doc.getDocumentElement(), el -> {
      NamedNodeMap at = el.getAttributes();
      // Attributes are visited backwards because removing one shifts the indices of the later
      // ones.
      for (int i = at.getLength() - 1; i >= 0; i--) {
        Attr a = (Attr) at.item(i);
        // android-namespace attributes the public framework lacks are removed, and so is any
        // attribute whose value references an unknown framework resource.
        boolean bad = ANDROID_NS.equals(a.getNamespaceURI()) && !fwHas("attr", a.getLocalName(), false);
        if (!bad && hasUnknownFwRef(a.getValue())) bad = true;
        if (bad) { el.removeAttributeNode(a); changed[0] = true; warnings.add(file + ": dropped attribute " + a.getName()); }
      }
    });
    return changed[0] ? serialize(doc) : text;
  }

  interface ElementVisitor { void visit(Element e); }

  /**
   * Pre-order: the visitor sees a parent before its children, and each level iterates a snapshot
   * of children.
   */
  static void walk(Element e, ElementVisitor v) {
    v.visit(e);
    for (Element c : children(e)) walk(c, v);
  }

  /**
   * Each R.txt is parsed once per run, keyed by the folder holding it.
   */
  static Map<Path, SymbolTable> rtxtCache = new HashMap<>();

  /** framework attr id from the AAR's own R.txt: int[] styleable S { ... } + int styleable S_android_X i */
  static Integer frameworkAttrIdFromRtxt(Path valuesFile, String styleable, String attr) {
    // Walks up from the values file to the first folder with an R.txt, the AAR's unpack folder;
    // for a file with no such ancestor the id is unknown.
    Path p = valuesFile;
    while (p != null && !Files.exists(p.resolve("R.txt"))) p = p.getParent();
    if (p == null) return null;
    try {
      // The IOException is wrapped so it can leave the computeIfAbsent lambda; the catch below
      // turns it, a bad index or a bad number into null.
      SymbolTable t = rtxtCache.computeIfAbsent(p, k -> { try { return SymbolTable.parse(k.resolve("R.txt"), false); } catch (IOException e) { throw new UncheckedIOException(e); } });
      int[] arr = t.arrays.get(styleable);
      String idx = t.get("styleable", styleable + "_android_" + attr);
      if (arr == null || idx == null) return null;
      // Example: "int styleable Foo_android_lStar 2" picks the third value of Foo's array; it is
      // returned only when its top byte is 0x01, the framework package id.
      int id = arr[Integer.decode(idx)];
      return (id >>> 24) == 0x01 ? id : null;
    } catch (RuntimeException e) {
      return null;
    }
  }

  // ------------------------------------------------------------------------------------------------
  // manifest: app manifest + <application> children / permissions of every library manifest
  static String mergeManifests(Path appManifest, List<Aar> aars, Path out) throws Exception {
    Document app = db().parse(appManifest.toFile());
    Element root = app.getDocumentElement();
    // AGP 7.3+/8 style: no package= in the manifest, namespace/applicationId/sdk levels come from the build
    String pkg = opt.getOrDefault("namespace", "").isEmpty() ? root.getAttribute("package") : opt.get("namespace");
    if (pkg.isEmpty()) throw new IllegalArgumentException(appManifest + " has no package=\"...\": pass namespace=...");
    root.setAttribute("package", pkg);
    Element usesSdk = children(root).stream().filter(e -> e.getTagName().equals("uses-sdk")).findFirst().orElse(null);
    // uses-sdk is inserted as the first child when missing, so the sdk options below have an
    // element to fill.
    if (usesSdk == null) { usesSdk = app.createElement("uses-sdk"); root.insertBefore(usesSdk, root.getFirstChild()); }
    // minSdk and targetSdk options only fill attributes the manifest does not already set.
    for (String[] k : new String[][] {{"minSdk", "minSdkVersion"}, {"targetSdk", "targetSdkVersion"}})
      if (!opt.getOrDefault(k[0], "").isEmpty() && !usesSdk.hasAttributeNS(ANDROID_NS, k[1])) usesSdk.setAttributeNS(ANDROID_NS, "android:" + k[1], opt.get(k[0]));
    for (String k : new String[] {"versionCode", "versionName"})
      if (!opt.getOrDefault(k, "").isEmpty() && !root.hasAttributeNS(ANDROID_NS, k)) root.setAttributeNS(ANDROID_NS, "android:" + k, opt.get(k));
    Element application = children(root).stream().filter(e -> e.getTagName().equals("application")).findFirst().orElse(null);
    // An application element is created when absent so library components have a parent.
    if (application == null) { application = app.createElement("application"); root.appendChild(application); }
    boolean merge = Boolean.parseBoolean(opt.getOrDefault("mergeManifests", "true"));
    if (merge) {
      Map<String, Element> byKey = new HashMap<>();
      // Components are keyed by tag plus android:name, so an unnamed element of the same tag
      // shares the key "tag|".
      for (Element c : children(application)) byKey.put(c.getTagName() + "|" + c.getAttributeNS(ANDROID_NS, "name"), c);
      // Keys of the app's top-level elements, used to add each permission only once.
      Set<String> topKeys = new HashSet<>();
      for (Element c : children(root)) topKeys.add(c.getTagName() + "|" + c.getAttributeNS(ANDROID_NS, "name"));
      for (Aar a : aars) {
        Path m = a.dir.resolve("AndroidManifest.xml");
        if (!Files.exists(m)) continue;
        // Placeholders are replaced before parsing, so ${applicationId} in library authorities
        // takes the app's id.
        String t = placeholders(Files.readString(m), pkg);
        Element lroot = db().parse(new ByteArrayInputStream(t.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        for (Element c : children(lroot)) {
          String tag = c.getTagName();
          // Only uses-permission, permission and application children of a library manifest are
          // merged; every other top-level element is ignored.
          if (tag.equals("uses-permission") || tag.equals("permission")) {
            if (topKeys.add(tag + "|" + c.getAttributeNS(ANDROID_NS, "name"))) {
              Node n = app.importNode(c, true);
              // Permissions go before <application>, and the first occurrence of a name wins.
              root.insertBefore(n, application);
            }
          } else if (tag.equals("application")) {
            for (Element comp : children(c)) {
              String key = comp.getTagName() + "|" + comp.getAttributeNS(ANDROID_NS, "name");
              Element existing = byKey.get(key);
              if (existing == null) {
                Element n = (Element) app.importNode(comp, true);
                application.appendChild(n);
                byKey.put(key, n);
              } else { // merge children (e.g. androidx.startup InitializationProvider <meta-data>)
                // For a component already present, only children with a new tag|name key are
                // added; the component's own attributes are not merged.
                Set<String> have = new HashSet<>();
                for (Element x : children(existing)) have.add(x.getTagName() + "|" + x.getAttributeNS(ANDROID_NS, "name"));
                for (Element x : children(comp))
                  if (have.add(x.getTagName() + "|" + x.getAttributeNS(ANDROID_NS, "name"))) existing.appendChild(app.importNode(x, true));
              }
            }
          }
        }
      }
    }
    // drop tools:* attributes, tools:node="remove" elements and attributes aapt's framework lacks
    List<Element> remove = new ArrayList<>();
    // Runs after merging, so imported library elements lose their tools: attributes and unknown
    // android: attributes too.
    walk(root, el -> {
      if ("remove".equals(el.getAttributeNS(TOOLS_NS, "node"))) remove.add(el);
      NamedNodeMap at = el.getAttributes();
      for (int i = at.getLength() - 1; i >= 0; i--) {
        Attr a = (Attr) at.item(i);
        if (TOOLS_NS.equals(a.getNamespaceURI())
            || (ANDROID_NS.equals(a.getNamespaceURI()) && !fwHas("attr", a.getLocalName(), false))) el.removeAttributeNode(a);
      }
    });
    // tools:node="remove" elements are removed after the walk, since removing them during it would
    // change the tree being walked.
    for (Element e : remove) e.getParentNode().removeChild(e);
    // Placeholders are replaced again on the serialized text to cover those in the app manifest.
    Files.writeString(out, placeholders(serialize(app), pkg));
    return pkg;
  }

  /**
   * An empty or absent applicationId option falls back to the namespace.
   */
  static String applicationId(String namespace) {
    return opt.getOrDefault("applicationId", "").isEmpty() ? namespace : opt.get("applicationId");
  }

  /** ${applicationId} and manifest placeholders given as placeholder.NAME=value */
  static String placeholders(String text, String namespace) {
    text = text.replace("${applicationId}", applicationId(namespace));
    for (Map.Entry<String, String> e : opt.entrySet())
      if (e.getKey().startsWith("placeholder.")) text = text.replace("${" + e.getKey().substring(12) + "}", e.getValue());
    return text;
  }

  // ------------------------------------------------------------------------------------------------
  // R.txt handling
  static class SymbolTable {
    /** type -> name -> value (as written in R.txt) ; styleable index fields included under "styleable" */
    final Map<String, LinkedHashMap<String, String>> ints = new TreeMap<>();
    /**
     * Styleable name to its attribute ids, in R.txt order.
     */
    final Map<String, int[]> arrays = new LinkedHashMap<>();
    /** styleable -> its index fields, in R.txt order */
    final Map<String, List<String>> styleableFields = new HashMap<>();

    String get(String type, String name) {
      Map<String, String> m = ints.get(type);
      return m == null ? null : m.get(name);
    }

    /**
     * Example: "int[] styleable Foo { 0x7f040001, 0x0101009a }" stores two ints under Foo and
     * makes Foo the current styleable, so following "int styleable Foo_bar 0" lines are listed as
     * its fields.
     */
    static SymbolTable parse(Path f, boolean strict) throws IOException {
      SymbolTable t = new SymbolTable();
      String currentStyleable = null;
      for (String line : Files.readAllLines(f)) {
        line = line.trim();
        if (line.isEmpty()) continue;
        if (line.startsWith("int[] ")) {
          int b = line.indexOf('{'), e = line.lastIndexOf('}');
          String[] head = line.substring(0, b).trim().split("\\s+");
          String body = line.substring(b + 1, e).trim();
          int[] vals = body.isEmpty() ? new int[0]
              : Arrays.stream(body.split(",")).map(String::trim).mapToInt(s -> Integer.decode(s.startsWith("0x") ? "#" + s.substring(2) : s)).toArray();
          // Integer.decode overflows for >0x7fffffff; ids are < 0x80000000 so fine
          t.arrays.put(head[2], vals);
          currentStyleable = head[2];
          t.styleableFields.put(head[2], new ArrayList<>());
        } else {
          String[] p = line.split("\\s+", 4);
          // Lines with fewer than four fields are skipped; with limit 4, e.g. "int id title
          // 0x7f080001" gives type id, name title and value "0x7f080001".
          if (p.length < 4) continue;
          t.ints.computeIfAbsent(p[1], k -> new LinkedHashMap<>()).put(p[2], p[3]);
          // A field joins the current styleable only when its name starts with that styleable's
          // name plus '_'.
          if (p[1].equals("styleable") && currentStyleable != null && p[2].startsWith(currentStyleable + "_"))
            t.styleableFields.get(currentStyleable).add(p[2]);
        }
      }
      return t;
    }

    /** put framework attrs that had to be hidden from aapt back into the styleable arrays */
    void restoreStyleableAttrs(Map<String, Map<String, Integer>> stripped) {
      for (Map.Entry<String, Map<String, Integer>> e : stripped.entrySet()) {
        String s = e.getKey();
        int[] old = arrays.getOrDefault(s, new int[0]);
        Map<String, Integer> fieldToId = new LinkedHashMap<>();
        // Styleable index values are decimal in R.txt, hence parseInt.
        for (String f : styleableFields.getOrDefault(s, List.of())) fieldToId.put(f, old[Integer.parseInt(get("styleable", f))]);
        for (Map.Entry<String, Integer> a : e.getValue().entrySet()) fieldToId.put(s + "_android_" + a.getKey(), a.getValue());
        // distinct() makes two fields with the same id share one slot.
        int[] arr = fieldToId.values().stream().mapToInt(Integer::intValue).distinct().sorted().toArray();
        arrays.put(s, arr);
        LinkedHashMap<String, String> sty = ints.computeIfAbsent("styleable", k -> new LinkedHashMap<>());
        List<String> fields = new ArrayList<>();
        for (Map.Entry<String, Integer> f : fieldToId.entrySet()) {
          sty.put(f.getKey(), Integer.toString(Arrays.binarySearch(arr, f.getValue())));
          fields.add(f.getKey());
        }
        styleableFields.put(s, fields);
      }
    }
  }

  /** writes pkg/R.java with all symbols of table (wanted == null) or the symbols listed in wanted */
  static int writeR(Path rOut, String pkg, SymbolTable table, SymbolTable wanted) throws IOException {
    int missing = 0;
    StringBuilder sb = new StringBuilder();
    sb.append("/* generated by tools/AndroidPrep.java from aapt's R.txt */\npackage ").append(pkg).append(";\n\n")
      .append("@SuppressWarnings({\"unused\", \"all\"})\npublic final class R {\n  private R() {}\n");
    Set<String> types = new TreeSet<>(table.ints.keySet());
    // A library R has its own R.txt types, plus styleable when it declares arrays.
    if (wanted != null) { types = new TreeSet<>(wanted.ints.keySet()); types.addAll(wanted.arrays.isEmpty() ? Set.of() : Set.of("styleable")); }
    else if (!table.arrays.isEmpty()) types.add("styleable");
    for (String type : types) {
      sb.append("  public static final class ").append(type).append(" {\n    private ").append(type).append("() {}\n");
      Map<String, String> names = wanted == null ? table.ints.getOrDefault(type, new LinkedHashMap<>()) : wanted.ints.getOrDefault(type, new LinkedHashMap<>());
      List<String[]> holders = new ArrayList<>();
      if (type.equals("styleable")) {
        Set<String> arrs = wanted == null ? table.arrays.keySet() : wanted.arrays.keySet();
        // arrays live in nested holder classes so that no <clinit> exceeds the 64 KiB method limit
        int chunk = 0, size = 0;
        StringBuilder holder = new StringBuilder();
        for (String s : arrs) {
          int[] v = table.arrays.get(s);
          // An array absent from the final table is written empty and counted as missing.
          if (v == null) { v = new int[0]; missing++; }
          if (size > 4000) { holders.add(new String[] {"A" + chunk, holder.toString()}); holder.setLength(0); chunk++; size = 0; }
          holder.append("      static final int[] ").append(s).append(" = {");
          for (int i = 0; i < v.length; i++) holder.append(i == 0 ? "" : ",").append(String.format("0x%08x", v[i]));
          holder.append("};\n");
          size += v.length + 1;
          sb.append("    public static final int[] ").append(s).append(" = A").append(chunk).append('.').append(s).append(";\n");
        }
        if (holder.length() > 0) holders.add(new String[] {"A" + chunk, holder.toString()});
      }
      for (String n : names.keySet()) {
        String v = table.get(type, n);
        // An int absent from the final table is written as 0 and counted.
        if (v == null) { missing++; v = "0"; if (verbose) System.out.println("[android-prep] " + pkg + ".R." + type + "." + n + " not in final table"); }
        // Values are written as literals, so these fields are compile-time constants; the
        // styleable arrays are not.
        sb.append("    public static final int ").append(n).append(" = ").append(v).append(";\n");
      }
      for (String[] h : holders) sb.append("    private static final class ").append(h[0]).append(" {\n").append(h[1]).append("    }\n");
      sb.append("  }\n");
    }
    sb.append("}\n");
    Path f = rOut.resolve(pkg.replace('.', '/')).resolve("R.java");
    Files.createDirectories(f.getParent());
    Files.writeString(f, sb.toString());
    return missing;
  }


  // ------------------------------------------------------------------------------------------------
  // BuildConfig (debug flavour of what AGP generates)
  static void writeBuildConfig(Path out, String pkg, Path manifest) throws Exception {
    // Version values come from the merged manifest: VERSION_CODE defaults to 1 and VERSION_NAME to
    // "" when absent, and versionCode is inserted unquoted as an int literal.
    Element root = db().parse(manifest.toFile()).getDocumentElement();
    String vc = root.getAttributeNS(ANDROID_NS, "versionCode"), vn = root.getAttributeNS(ANDROID_NS, "versionName");
    // DEBUG is set through a method call, so it is not a constant expression and javac does not
    // fold it into callers.
    String s = "/* generated by tools/AndroidPrep.java */\npackage " + pkg + ";\n\npublic final class BuildConfig {\n"
        + "  public static final boolean DEBUG = Boolean.parseBoolean(\"true\");\n"
        + "  public static final String APPLICATION_ID = \"" + applicationId(pkg) + "\";\n"
        + "  public static final String BUILD_TYPE = \"debug\";\n"
        + "  public static final int VERSION_CODE = " + (vc.isEmpty() ? "1" : vc) + ";\n"
        + "  public static final String VERSION_NAME = \"" + vn.replace("\"", "\\\"") + "\";\n}\n";
    Path f = out.resolve(pkg.replace('.', '/')).resolve("BuildConfig.java");
    Files.createDirectories(f.getParent());
    Files.writeString(f, s);
  }

  // ------------------------------------------------------------------------------------------------
  // ViewBinding classes for the app's layouts (generated only when androidx.databinding:viewbinding is a dependency)
  record BoundView(String id, String type, boolean include, boolean root) {}
  /**
   * One per layout file found in a layout* folder; rootType is View for a <merge> root.
   */
  record LayoutVariant(String rootType, boolean merge, Map<String, BoundView> views) {}

  /**
   * Layouts with the same file name in different layout* folders are grouped into one binding;
   * tools:viewBindingIgnore="true" leaves a variant out. Returns the number of binding classes
   * written.
   */
  static int writeViewBindings(Path out, String pkg, Path res) throws Exception {
    Map<String, List<LayoutVariant>> layouts = new TreeMap<>();
    List<Path> dirs;
    try (Stream<Path> s = Files.list(res)) {
      dirs = s.filter(d -> d.getFileName().toString().equals("layout") || d.getFileName().toString().startsWith("layout-")).sorted().collect(Collectors.toList());
    }
    for (Path d : dirs)
      try (Stream<Path> s = Files.list(d)) {
        for (Path f : s.filter(f -> f.toString().endsWith(".xml")).sorted().collect(Collectors.toList())) {
          Element root = db().parse(f.toFile()).getDocumentElement();
          if ("true".equals(root.getAttributeNS(TOOLS_NS, "viewBindingIgnore"))) continue;
          String name = f.getFileName().toString().replaceAll("\\.xml$", "");
          boolean merge = root.getTagName().equals("merge");
          Map<String, BoundView> views = new LinkedHashMap<>();
          walk(root, el -> {
            String tag = el.getTagName();
            // Returning skips only this element; walk still visits its children.
            if (tag.equals("merge") || tag.equals("fragment") || tag.equals("requestFocus") || tag.equals("tag")) return;
            String idAttr = el.getAttributeNS(ANDROID_NS, "id");
            // Only "@id/x" or "@+id/x" as the whole value counts; "@android:id/x" gets no field.
            Matcher m = Pattern.compile("^@\\+?id/([\\w.]+)$").matcher(idAttr);
            if (!m.find()) return;
            String id = m.group(1);
            if (tag.equals("include")) {
              // The include's layout, e.g. "@layout/row_item", gives the type
              // pkg.databinding.RowItemBinding.
              String l = el.getAttribute("layout").replaceAll("^@layout/", "");
              views.putIfAbsent(id, new BoundView(id, pkg + ".databinding." + bindingName(l), true, false));
            } else {
              // putIfAbsent keeps the first element with a given id in document order.
              views.putIfAbsent(id, new BoundView(id, viewType(el), false, el == root));
            }
          });
          layouts.computeIfAbsent(name, k -> new ArrayList<>()).add(new LayoutVariant(merge ? "android.view.View" : viewType(root), merge, views));
        }
      }
    for (Map.Entry<String, List<LayoutVariant>> e : layouts.entrySet()) writeBinding(out, pkg, e.getKey(), e.getValue());
    return layouts.size();
  }

  /**
   * Example: "activity_main" gives "ActivityMainBinding"; empty parts from doubled underscores are
   * skipped.
   */
  static String bindingName(String layout) {
    StringBuilder b = new StringBuilder();
    for (String p : layout.split("_")) if (!p.isEmpty()) b.append(Character.toUpperCase(p.charAt(0))).append(p.substring(1));
    return b + "Binding";
  }

  /**
   * Example: "user_name" or "user.name" gives "userName"; a result that is one of the listed
   * keywords gets a trailing '_', e.g. "new_".
   */
  static String fieldName(String id) {
    String[] p = id.split("[_.]");
    StringBuilder b = new StringBuilder(p[0]);
    for (int i = 1; i < p.length; i++) if (!p[i].isEmpty()) b.append(Character.toUpperCase(p[i].charAt(0))).append(p[i].substring(1));
    String f = b.toString();
    return Set.of("new", "class", "default", "switch", "case", "package", "import", "public", "private", "static", "final", "int", "long", "this", "super", "return", "if", "else", "for", "while", "do").contains(f) ? f + "_" : f;
  }

  /**
   * tools:viewBindingType wins, then <view class="...">, then the tag; a qualified name keeps its
   * package with '$' turned into '.', e.g. "com.x.Outer$Inner", and a simple name is placed in
   * android.view, android.webkit or android.widget.
   */
  static String viewType(Element el) {
    String t = el.getAttributeNS(TOOLS_NS, "viewBindingType");
    if (t.isEmpty()) t = el.getTagName().equals("view") ? el.getAttribute("class") : el.getTagName();
    if (t.contains(".")) return t.replace('$', '.');
    if (Set.of("View", "ViewGroup", "ViewStub", "TextureView", "SurfaceView").contains(t)) return "android.view." + t;
    if (t.equals("WebView")) return "android.webkit.WebView";
    return "android.widget." + t;
  }

  static void writeBinding(Path out, String pkg, String layout, List<LayoutVariant> variants) throws IOException {
    String cls = bindingName(layout);
    // Whether the layout is a <merge> is taken from the first variant only.
    boolean merge = variants.get(0).merge;
    Set<String> rootTypes = variants.stream().map(LayoutVariant::rootType).collect(Collectors.toSet());
    // Variants with different root types fall back to android.view.View.
    String rootType = rootTypes.size() == 1 ? rootTypes.iterator().next() : "android.view.View";
    Map<String, BoundView> all = new LinkedHashMap<>();
    Map<String, Set<String>> types = new HashMap<>();
    Map<String, Integer> present = new HashMap<>();
    for (LayoutVariant v : variants)
      for (BoundView bv : v.views.values()) {
        all.putIfAbsent(bv.id, bv);
        types.computeIfAbsent(bv.id, k -> new HashSet<>()).add(bv.type);
        present.merge(bv.id, 1, Integer::sum);
      }
    StringBuilder fields = new StringBuilder(), params = new StringBuilder(), assigns = new StringBuilder(), finds = new StringBuilder(), args = new StringBuilder();
    boolean canMiss = false;
    for (BoundView bv : all.values()) {
      String f = fieldName(bv.id);
      // An id with different types across variants becomes View, and then is not bound as an
      // include.
      String type = types.get(bv.id).size() == 1 ? bv.type : "android.view.View";
      boolean include = bv.include && types.get(bv.id).size() == 1;
      // Example: with two variants and the id in only one, the field is @Nullable and its lookup
      // cannot fail.
      boolean nullable = present.get(bv.id) < variants.size();
      String ann = nullable ? "@Nullable" : "@NonNull";
      fields.append("  ").append(ann).append(" public final ").append(type).append(' ').append(f).append(";\n");
      params.append(", ").append(ann).append(' ').append(type).append(' ').append(f);
      assigns.append("    this.").append(f).append(" = ").append(f).append(";\n");
      args.append(", ").append(f);
      finds.append("      id = R.id.").append(bv.id).append(";\n");
      // A root element present in every variant is the rootView itself, so it is cast instead of
      // looked up.
      if (bv.root && !nullable) {
        finds.append("      ").append(type).append(' ').append(f).append(" = (").append(type).append(") rootView;\n");
      } else if (include) {
        // An include is found as a child view and wrapped with its own binding's bind method.
        finds.append("      android.view.View ").append(f).append("_view = ViewBindings.findChildViewById(rootView, id);\n");
        if (nullable) {
          finds.append("      ").append(type).append(' ').append(f).append(" = ").append(f).append("_view == null ? null : ").append(type).append(".bind(").append(f).append("_view);\n");
        } else {
          // A required include that is missing leaves the labelled block with id still holding its
          // R.id.
          finds.append("      if (").append(f).append("_view == null) break missingId;\n");
          finds.append("      ").append(type).append(' ').append(f).append(" = ").append(type).append(".bind(").append(f).append("_view);\n");
          canMiss = true;
        }
      } else {
        finds.append("      ").append(type).append(' ').append(f).append(" = ViewBindings.findChildViewById(rootView, id);\n");
        // A required view that is missing leaves the labelled block the same way.
        if (!nullable) { finds.append("      if (").append(f).append(" == null) break missingId;\n"); canMiss = true; }
      }
    }
    StringBuilder s = new StringBuilder();
    s.append("/* generated by tools/AndroidPrep.java (ViewBinding for res/layout/").append(layout).append(".xml) */\n")
     .append("package ").append(pkg).append(".databinding;\n\n")
     .append("import android.view.LayoutInflater;\nimport android.view.View;\nimport android.view.ViewGroup;\n")
     .append("import androidx.annotation.NonNull;\nimport androidx.annotation.Nullable;\n")
     .append("import androidx.viewbinding.ViewBinding;\nimport androidx.viewbinding.ViewBindings;\nimport ").append(pkg).append(".R;\n\n")
     .append("public final class ").append(cls).append(" implements ViewBinding {\n")
     .append("  @NonNull private final ").append(rootType).append(" rootView;\n").append(fields)
     .append("\n  public ").append(cls).append("(@NonNull ").append(rootType).append(" rootView").append(params).append(") {\n")
     .append("    this.rootView = rootView;\n").append(assigns).append("  }\n\n")
     .append("  @Override\n  @NonNull\n  public ").append(rootType).append(" getRoot() {\n    return rootView;\n  }\n\n");
    if (merge) {
      // A merge layout has no root of its own: it is inflated into parent, which must not be null,
      // and parent is bound.
      s.append("  @NonNull\n  public static ").append(cls).append(" inflate(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {\n")
       .append("    if (parent == null) throw new NullPointerException(\"parent\");\n")
       .append("    inflater.inflate(R.layout.").append(layout).append(", parent);\n    return bind(parent);\n  }\n\n");
    } else {
      // The short form inflates without a parent; with attachToParent the inflated root is added
      // to parent before binding.
      s.append("  @NonNull\n  public static ").append(cls).append(" inflate(@NonNull LayoutInflater inflater) {\n    return inflate(inflater, null, false);\n  }\n\n")
       .append("  @NonNull\n  public static ").append(cls).append(" inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {\n")
       .append("    View root = inflater.inflate(R.layout.").append(layout).append(", parent, false);\n")
       .append("    if (attachToParent) parent.addView(root);\n    return bind(root);\n  }\n\n");
    }
    s.append("  @NonNull\n  public static ").append(cls).append(" bind(@NonNull View rootView) {\n");
    // When no lookup can fail, the lookups are emitted flat, re-indented from six to four spaces.
    if (!canMiss) {
      s.append("    if (rootView == null) throw new NullPointerException(\"rootView\");\n    int id;\n")
       .append(finds.toString().replace("\n      ", "\n    ").replaceFirst("^      ", "    "))
       .append("    return new ").append(cls).append("((").append(rootType).append(") rootView").append(args).append(");\n  }\n}\n");
    } else {
      // The labelled block returns the binding when all required views exist; breaking out reaches
      // the code that names the missing id in the exception.
      s.append("    int id;\n    missingId: {\n").append(finds)
       .append("      return new ").append(cls).append("((").append(rootType).append(") rootView").append(args).append(");\n    }\n")
       .append("    String missingId = rootView.getResources().getResourceName(id);\n")
       .append("    throw new NullPointerException(\"Missing required view with ID: \".concat(missingId));\n  }\n}\n");
    }
    Path f = out.resolve((pkg + ".databinding").replace('.', '/')).resolve(cls + ".java");
    Files.createDirectories(f.getParent());
    Files.writeString(f, s.toString());
  }

  // ------------------------------------------------------------------------------------------------
  static void run(List<String> cmd) throws Exception {
    if (verbose) System.out.println("[android-prep] " + String.join(" ", cmd));
    // Output is read to its end before waitFor; it is printed to stderr when aapt fails and to
    // stdout only when verbose.
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    int rc = p.waitFor();
    if (rc != 0) {
      System.err.println(out);
      throw new IllegalStateException("aapt failed (exit " + rc + ")");
    }
    if (verbose && !out.isBlank()) System.out.println(out);
  }

  static void listTree(Path p, List<String> into) throws IOException {
    // A missing path still adds a line, so a path appearing or disappearing changes the stamp.
    if (!Files.exists(p)) { into.add(p + " -"); return; }
    try (Stream<Path> s = Files.walk(p)) {
      for (Path f : s.filter(Files::isRegularFile).sorted().collect(Collectors.toList()))
        into.add(f + " " + Files.size(f) + " " + Files.getLastModifiedTime(f).toMillis());
    }
  }

  static String stamp(List<String> lines) throws Exception {
    MessageDigest md = MessageDigest.getInstance("SHA-256");
    // Each line is hashed with a trailing newline, so ["ab"] and ["a", "b"] give different stamps.
    for (String l : lines) md.update((l + "\n").getBytes(StandardCharsets.UTF_8));
    return HexFormat.of().formatHex(md.digest());
  }

  static String readOr(Path p, String def) {
    // Any read failure, including a missing file, gives def, which callers compare against their
    // new stamp.
    try { return Files.readString(p); } catch (IOException e) { return def; }
  }

  static boolean isEmptyDir(Path d) throws IOException {
    try (Stream<Path> s = Files.list(d)) { return s.findAny().isEmpty(); }
  }

  static void link(Path from, Path to) throws IOException {
    // Copies the file, replacing any existing target.
    Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING);
  }

  static void copyTree(Path from, Path to, boolean overwrite) throws IOException {
    try (Stream<Path> s = Files.walk(from)) {
      for (Path p : s.collect(Collectors.toList())) {
        // Walk order puts each folder before its contents, so target folders exist before files
        // are copied into them.
        Path t = to.resolve(from.relativize(p).toString());
        if (Files.isDirectory(p)) Files.createDirectories(t);
        else if (overwrite || !Files.exists(t)) Files.copy(p, t, StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }

  static void deleteTree(Path p) throws IOException {
    if (!Files.exists(p)) return;
    try (Stream<Path> s = Files.walk(p)) {
      // Reverse path order deletes files before the folders that contain them.
      for (Path x : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(x);
    }
  }
}
