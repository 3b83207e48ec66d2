#!/usr/bin/env python3
"""Build step run by Maven (antrun) before compiling: puts the AARs' classes on the class path,
makes R and the resource package with Debian's aapt, writes Robolectric's test_config.properties
and makes the stand-in server's key pair and trust store with keytool."""
import glob, os, re, subprocess, sys, zipfile
import xml.etree.ElementTree as ET

base, target = sys.argv[1], sys.argv[2]
aars, classes, work = target + "/aar-files", target + "/classes", target + "/aar"
ANDROID = "{http://schemas.android.com/apk/res/android}"
for prefix, uri in (("android", ANDROID[1:-1]), ("tools", "http://schemas.android.com/tools"),
                    ("xliff", "urn:oasis:names:tc:xliff:document:1.2")):
    ET.register_namespace(prefix, uri)


def unpack():
    """Each AAR's classes.jar and libs/*.jar go into target/classes; returns the res folders."""
    os.makedirs(classes, exist_ok=True)
    found = []
    for aar in sorted(glob.glob(aars + "/*.aar")):
        name = os.path.basename(aar)[:-4]
        out = work + "/" + name
        with zipfile.ZipFile(aar) as z:
            z.extractall(out)
        for jar in [out + "/classes.jar"] + glob.glob(out + "/libs/*.jar"):
            if os.path.exists(jar):
                with zipfile.ZipFile(jar) as z:
                    z.extractall(classes, [n for n in z.namelist() if not n.startswith("META-INF/")])
        if os.path.isdir(out + "/res"):
            found.append((name, out))
    # androidx and google first, com.android.support last: the first -S wins on a duplicate
    support = lambda n: any(n.startswith(p) for p in ("appcompat-v7", "recyclerview-v7", "support-", "animated-vector"))
    return [out for name, out in sorted(found, key=lambda f: support(f[0]))]


def mend_values(res_dirs, ids_dir):
    """aapt v1 refuses <id name=..>, attrs defined twice, android: attrs with a format and
    forward @id references: the copies are mended in place."""
    defined, referenced = set(), set()
    for res in reversed(res_dirs):  # aapt reads the last -S first
        for path in glob.glob(res + "/res/layout*/*.xml"):
            referenced.update(re.findall(r'"@id/([A-Za-z0-9_]+)"', open(path, encoding="utf-8").read()))
        for path in sorted(glob.glob(res + "/res/values*/*.xml")):
            tree = ET.parse(path)
            changed = False
            root = tree.getroot()
            for parent in [root] + root.findall("declare-styleable"):
                for el in list(parent):
                    if el.tag == "id":
                        el.tag, changed = "item", True
                        el.set("type", "id")
                    if el.tag != "attr":
                        continue
                    name, typed = el.get("name"), el.get("format") is not None or len(el)
                    if name in defined and parent is root:
                        parent.remove(el)
                        changed = True
                    elif typed and (name.startswith("android:") or name in defined):
                        el.attrib.pop("format", None)
                        for child in list(el):
                            el.remove(child)
                        changed = True
                    elif typed:
                        defined.add(name)
            if changed:
                tree.write(path, encoding="utf-8", xml_declaration=True)
    os.makedirs(ids_dir + "/values", exist_ok=True)
    with open(ids_dir + "/values/ids.xml", "w") as f:
        f.write("<resources>\n" + "".join('<item type="id" name="%s"/>\n' % i for i in sorted(referenced)) + "</resources>\n")


def library_packages():
    """The AAR packages whose classes refer to their own R."""
    refs = set()
    for jar in glob.glob(work + "/*/classes.jar") + glob.glob(work + "/*/libs/*.jar"):
        with zipfile.ZipFile(jar) as z:
            for n in z.namelist():
                if n.endswith(".class"):
                    refs.update(re.findall(rb"([A-Za-z0-9_/]+)/R\$", z.read(n)))
    packages = set()
    for manifest in glob.glob(work + "/*/AndroidManifest.xml"):
        package = ET.parse(manifest).getroot().get("package")
        path = package.replace(".", "/").encode()
        if any(r == path or r.endswith(path) and len(r) == len(path) + 1 for r in refs):
            packages.add(package)
    return sorted(packages)


inputs = [base + "/pom.xml", base + "/build.py", base + "/src/main/AndroidManifest.xml"] + glob.glob(base + "/src/main/res/*/*")
package = target + "/app.ap_"
if not os.path.exists(package) or any(os.path.getmtime(f) > os.path.getmtime(package) for f in inputs):
    res_dirs = unpack()
    mend_values(res_dirs, target + "/ids-res")
    gen = target + "/generated-sources/r"
    os.makedirs(gen, exist_ok=True)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-J", gen, "-M", base + "/src/main/AndroidManifest.xml",
           "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", target + "/app.ap_",
           "--extra-packages", ":".join(library_packages()), "-S", base + "/src/main/res"]
    for res in res_dirs:
        cmd += ["-S", res + "/res"]
    cmd += ["-S", target + "/ids-res"]
    result = subprocess.run(cmd, capture_output=True, text=True)
    sys.stderr.write("".join(l + "\n" for l in result.stderr.splitlines() if "nothing matches overlay" not in l))
    if result.returncode:
        sys.exit(result.returncode)

tools = target + "/test-classes/com/android/tools"
os.makedirs(tools, exist_ok=True)
with open(tools + "/test_config.properties", "w") as f:
    f.write("android_merged_manifest=%s/src/main/AndroidManifest.xml\nandroid_resource_apk=%s/app.ap_\n"
            "android_custom_package=com.velrozo.muell\n" % (base, target))

stubs = target + "/stubs"
if not os.path.exists(stubs + "/truststore.p12"):
    os.makedirs(stubs, exist_ok=True)
    hosts = ["app.service.example", "api.collection.example", "api.reminder-service.example",
             "app.binapp.example", "app.binservice.example"]
    keytool = ["keytool", "-storepass", "changeit", "-noprompt"]
    subprocess.run(keytool + ["-genkeypair", "-keystore", stubs + "/server.p12", "-alias", "server", "-keyalg", "RSA",
                              "-validity", "3650", "-dname", "CN=app.service.example",
                              "-ext", "SAN=" + ",".join("dns:" + h for h in hosts)], check=True)
    subprocess.run(keytool + ["-exportcert", "-keystore", stubs + "/server.p12", "-alias", "server",
                              "-file", stubs + "/server.cer"], check=True)
    subprocess.run(keytool + ["-importcert", "-keystore", stubs + "/truststore.p12", "-alias", "server",
                              "-file", stubs + "/server.cer"], check=True)
