#!/usr/bin/env bash
# Build step run by Maven (pom.xml, generate-sources): unpacks the aars that Maven copied into target/aar
# and target/aar-test, puts their classes on the classpath, and compiles the app's and the libraries'
# resources with Debian's aapt into the R classes and target/resources.ap_, which Robolectric loads.
set -e
cd "$(dirname "$0")"
t=$PWD/target
for aar in "$t"/aar/*/*.aar "$t"/aar-test/*/*.aar; do
    [ -e "$aar" ] || continue
    d=$(dirname "$aar")
    out=$t/classes
    case $d in "$t"/aar-test/*) out=$t/test-classes ;; esac
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -e "$jar" ] && unzip -qo "$jar" -d "$out" -x 'META-INF/*'
    done
done

res=()
pkgs=()
for d in "$t"/aar/*; do
    if [ -d "$d/res" ]; then
        # aapt v1 takes ids only as <item type="id"/>
        find "$d/res" -path '*/values*/*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g; s/<\/id>/<\/item>/g' {} +
        res+=(-S "$d/res")
    fi
    pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml"))
done

mkdir -p "$t/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${res[@]}" -A src/main/assets \
    -J "$t/generated-sources/r" -F "$t/resources.ap_" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")"

mkdir -p "$t/test-classes/com/android/tools"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.ak.meinTRAINMain\n' \
    "$PWD/src/main/AndroidManifest.xml" "$t/resources.ap_" > "$t/test-classes/com/android/tools/test_config.properties"
