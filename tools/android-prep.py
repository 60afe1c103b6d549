#!/usr/bin/env python3
"""Android part of the Maven build (generate-sources).

Arguments: the framework-res.apk to link against, and the build directory (target).
Unpacks each AAR that Maven copied into target/aar-files, puts its classes into target/classes,
and runs Debian's aapt over the app's and every AAR's resources. aapt makes R for the app and for
each library package, and the resource APK that Robolectric loads (named in
target/test-classes/com/android/tools/test_config.properties).

aapt v1 merges every library's resources into one table, so two fixes are made to the unpacked
AARs: the <id name="x"/> tag it rejects is written as <item type="id" name="x"/>, and an attribute
that an earlier AAR already defines (the old support library redefines AndroidX's with older
formats) is kept as a reference to the first definition. AndroidX comes first.
"""
import glob, os, re, subprocess, sys, zipfile

root = os.getcwd()
framework = sys.argv[1] if len(sys.argv) > 1 else "/usr/share/android-framework-res/framework-res.apk"
t = sys.argv[2] if len(sys.argv) > 2 else os.path.join(root, "target")

ATTR = re.compile(r'<attr\b([^>]*?)(/>|>(.*?)</attr>)', re.S)


def package_of(d):
    with open(os.path.join(d, "AndroidManifest.xml"), encoding="utf-8") as f:
        m = re.search(r'package="([^"]+)"', f.read())
    return m.group(1) if m else None


def unpack(aar):
    d = os.path.join(t, "aar", os.path.basename(aar)[:-4])
    if not os.path.isdir(d):
        with zipfile.ZipFile(aar) as z:
            z.extractall(d)
        for jar in [os.path.join(d, "classes.jar")] + glob.glob(os.path.join(d, "libs", "*.jar")):
            if os.path.isfile(jar):
                with zipfile.ZipFile(jar) as z:
                    z.extractall(os.path.join(t, "classes"),
                                 [n for n in z.namelist() if not n.startswith("META-INF/")])
    return d


def dedupe(d, seen):
    for path in glob.glob(os.path.join(d, "res", "values*", "*.xml")):
        with open(path, encoding="utf-8") as f:
            text = f.read()

        def fixer(nested):
            def fix(m):
                attrs = m.group(1)
                name = re.search(r'name="([^"]+)"', attrs)
                if not name or name.group(1).startswith("android:"):
                    return m.group(0)
                if "format=" not in attrs and not (m.group(3) or "").strip():
                    return m.group(0)
                key = name.group(1)
                if key in seen and seen[key] != path:
                    return '<attr name="%s"/>' % key if nested else ""
                seen[key] = path
                return m.group(0)
            return fix

        parts = re.split(r'(<declare-styleable\b.*?</declare-styleable>)', text, flags=re.S)
        new = "".join(ATTR.sub(fixer(i % 2 == 1), part) for i, part in enumerate(parts))
        new = re.sub(r'<id ([^>]*)/>', r'<item type="id" \1/>', new)
        if new != text:
            with open(path, "w", encoding="utf-8") as f:
                f.write(new)


def main():
    os.makedirs(os.path.join(t, "classes"), exist_ok=True)
    dirs = [unpack(a) for a in sorted(glob.glob(os.path.join(t, "aar-files", "*.aar")))]
    dirs.sort(key=lambda d: (not (package_of(d) or "").startswith("androidx."), d))
    seen = {}
    res, packages = ["-S", os.path.join(root, "src", "main", "res")], set()
    for d in dirs:
        dedupe(d, seen)
        if os.path.isdir(os.path.join(d, "res")) and os.listdir(os.path.join(d, "res")):
            res += ["-S", os.path.join(d, "res")]
        if package_of(d):
            packages.add(package_of(d))
    gen = os.path.join(t, "generated-sources", "r")
    os.makedirs(gen, exist_ok=True)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-J", gen,
           "-M", os.path.join(root, "src", "main", "AndroidManifest.xml")] + res
    if os.path.isdir(os.path.join(root, "src", "main", "assets")):
        cmd += ["-A", os.path.join(root, "src", "main", "assets")]
    cmd += ["-I", framework, "-F", os.path.join(t, "resources.ap_"),
            "--extra-packages", ":".join(sorted(packages))]
    out = subprocess.run(cmd, capture_output=True, text=True)
    for line in (out.stdout + out.stderr).splitlines():
        if "nothing matches overlay file" not in line:
            print(line)
    if out.returncode:
        sys.exit(out.returncode)
    conf = os.path.join(t, "test-classes", "com", "android", "tools")
    os.makedirs(conf, exist_ok=True)
    with open(os.path.join(conf, "test_config.properties"), "w") as f:
        f.write("android_resource_apk=%s\n" % os.path.join(t, "resources.ap_"))
        f.write("android_merged_manifest=%s\n" % os.path.join(root, "src", "main", "AndroidManifest.xml"))
        f.write("android_custom_package=com.fenvozo.orariGTT\n")


if __name__ == "__main__":
    main()
