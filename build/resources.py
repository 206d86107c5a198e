#!/usr/bin/env python3
"""Build step run by Maven in generate-sources.

Unpacks every AAR that copy-dependencies put in target/aars (classes.jar and libs/*.jar into
target/classes; test-only AARs from target/test-aars into target/test-classes), compiles
src/main/res together with the AARs' resources with Debian's aapt (v1) into target/resources.ap_,
generates R for the app and each AAR's package, and writes the config that tells
Robolectric where the resources are.
"""
import glob
import io
import os
import re
import shutil
import subprocess
import sys
import zipfile

TARGET = "target"
APP_PACKAGE = "android.radioparadise.com"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
LSTAR_ID = 0x01010647


def unpack_classes(aar, zf, dest):
    for name in zf.namelist():
        if name == "classes.jar" or (name.startswith("libs/") and name.endswith(".jar")):
            with zipfile.ZipFile(io.BytesIO(zf.read(name))) as jar:
                for entry in jar.infolist():
                    if not entry.is_dir():
                        jar.extract(entry, dest)


def patch_values(text):
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', text)
    return re.sub(r'\s*<attr name="android:lStar"\s*/>', "", text)


def unpack_res(zf, dest):
    for name in zf.namelist():
        if name.startswith("res/") and not name.endswith("/"):
            path = os.path.join(dest, name)
            os.makedirs(os.path.dirname(path), exist_ok=True)
            data = zf.read(name)
            if name.endswith(".xml"):
                data = patch_values(data.decode("utf-8")).encode("utf-8")
            with open(path, "wb") as out:
                out.write(data)


def manifest_package(zf):
    text = zf.read("AndroidManifest.xml").decode("utf-8")
    return re.search(r'package="([^"]+)"', text).group(1)


def add_lstar(java_file):
    """Put android:lStar (dropped for aapt v1) back into ColorStateListItem, in sorted order."""
    text = open(java_file, encoding="utf-8").read()
    m = re.search(r"(public static final int\[\] ColorStateListItem = \{)([^}]*)(\};)", text)
    if not m:
        return
    ids = [int(v, 16) for v in re.findall(r"0x[0-9a-fA-F]+", m.group(2))]
    ids.append(LSTAR_ID)
    ids.sort()
    body = ", ".join("0x%08x" % v for v in ids)
    text = text[:m.start(2)] + " " + body + " " + text[m.end(2):]
    consts = re.findall(r"public static final int (ColorStateListItem_\w+)\s*=\s*(\d+);", text)
    old_ids = [int(v, 16) for v in re.findall(r"0x[0-9a-fA-F]+", m.group(2))]
    for name, index in consts:
        new_index = ids.index(old_ids[int(index)])
        text = re.sub(r"(public static final int %s\s*=\s*)\d+;" % name, r"\g<1>%d;" % new_index, text)
    text = text.replace(
        "public static final int[] ColorStateListItem",
        "public static final int ColorStateListItem_android_lStar = %d;\n        public static final int[] ColorStateListItem"
        % ids.index(LSTAR_ID), 1)
    open(java_file, "w", encoding="utf-8").write(text)


def main():
    classes = os.path.join(TARGET, "classes")
    res_root = os.path.join(TARGET, "aar-res")
    gen = os.path.join(TARGET, "generated-sources", "r")
    for d in (res_root, gen):
        shutil.rmtree(d, ignore_errors=True)
    os.makedirs(classes, exist_ok=True)
    os.makedirs(gen, exist_ok=True)

    res_dirs, packages = [], []
    marker = os.path.join(classes, ".aars-unpacked")
    unpacked = os.path.exists(marker)
    for aar in sorted(glob.glob(os.path.join(TARGET, "aars", "*.aar"))):
        with zipfile.ZipFile(aar) as zf:
            if not unpacked:
                unpack_classes(aar, zf, classes)
            names = zf.namelist()
            if any(n.startswith("res/") and not n.endswith("/") for n in names):
                dest = os.path.join(res_root, os.path.basename(aar)[:-4])
                unpack_res(zf, dest)
                res_dirs.append(os.path.join(dest, "res"))
            if "R.txt" in names and zf.read("R.txt").strip():
                packages.append(manifest_package(zf))

    if not unpacked:
        test_classes = os.path.join(TARGET, "test-classes")
        for aar in glob.glob(os.path.join(TARGET, "test-aars", "*.aar")):
            if not os.path.exists(os.path.join(TARGET, "aars", os.path.basename(aar))):
                with zipfile.ZipFile(aar) as zf:
                    unpack_classes(aar, zf, test_classes)
    open(marker, "w").close()
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "--min-sdk-version", "21",
           "-M", "src/main/AndroidManifest.xml", "-I", FRAMEWORK, "-S", "src/main/res"]
    for d in res_dirs:
        cmd += ["-S", d]
    extra = sorted(set(packages) - {APP_PACKAGE})
    cmd += ["--extra-packages", ":".join(extra), "-J", gen, "-F", os.path.join(TARGET, "resources.ap_")]
    result = subprocess.run(cmd, capture_output=True, text=True)
    noise = "nothing matches overlay file"
    sys.stderr.write("".join(l for l in result.stderr.splitlines(True) if noise not in l))
    if result.returncode != 0:
        sys.exit(result.returncode)
    for java_file in glob.glob(os.path.join(gen, "**", "R.java"), recursive=True):
        add_lstar(java_file)

    config_dir = os.path.join(TARGET, "test-classes", "com", "android", "tools")
    os.makedirs(config_dir, exist_ok=True)
    with open(os.path.join(config_dir, "test_config.properties"), "w") as out:
        out.write("android_resource_apk=%s\n" % os.path.join(TARGET, "resources.ap_"))
        out.write("android_merged_manifest=src/main/AndroidManifest.xml\n")
        out.write("android_custom_package=%s\n" % APP_PACKAGE)


if __name__ == "__main__":
    main()
