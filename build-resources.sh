#!/usr/bin/env bash
# Called by Maven in generate-sources: unpacks each AAR that copy-dependencies put in target/aars
# into its own folder, puts its classes on the class path (androidx.test's on the test class path
# only), and links the app's resources with the AARs' through Debian's aapt, writing R.java for the
# app and each AAR package and the resource apk that Robolectric loads.
# Usage: build-resources.sh TARGET_DIR FRAMEWORK_RES_APK
set -euo pipefail
t=$1
framework=$2
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/generated-sources/r" "$t/classes" "$t/test-classes"
res=()
pkgs=()
for a in "$t"/aars/*.aar; do
    n=$(basename "$a" .aar)
    d="$t/aar/$n"
    mkdir -p "$d"
    (cd "$d" && jar xf "$a")
    case $n in
        androidx.test*) out="$t/test-classes" ;;
        *) out="$t/classes" ;;
    esac
    if [ -f "$d/classes.jar" ]; then
        (cd "$out" && jar xf "$d/classes.jar")
    fi
    [ "$out" = "$t/classes" ] || continue
    if [ -d "$d/res" ]; then
        res+=(-S "$d/res")
    fi
    if [ -s "$d/R.txt" ]; then
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
done
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I "$framework" -J "$t/generated-sources/r" -F "$t/resources.ap_" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
