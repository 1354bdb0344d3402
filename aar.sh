#!/usr/bin/env bash
# Run by the Maven build in generate-sources, after maven-dependency-plugin copied the aars
# (target/aar/main: the game's, target/aar/test: the tests' as well). Maven cannot put an aar
# on the class path, so this unpacks each one: its classes go into target/classes (test-only
# ones into target/test-classes). aapt then makes R for the game and for every aar with
# resources, and the binary resource table that Robolectric loads (see test_config.properties).
set -euo pipefail
target=$(cd "$1" && pwd)
framework=$2
base=$(cd "$target/.." && pwd)

unpacked=$target/aar/unpacked
mkdir -p "$unpacked" "$target/classes" "$target/test-classes" "$target/generated-sources/r"

unpack() { # $1: aar file; prints the folder it is unpacked to
    local dir=$unpacked/$(basename "$1" .aar)
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -q -o "$1" -d "$dir"
    fi
    echo "$dir"
}

res_args=()
packages=()
for aar in "$target"/aar/main/*.aar; do
    dir=$(unpack "$aar")
    [ -f "$dir/classes.jar" ] && unzip -qq -o "$dir/classes.jar" -d "$target/classes"
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -n 1 | cut -d'"' -f2)")
    fi
done
for aar in "$target"/aar/test/*.aar; do
    [ -f "$target/aar/main/$(basename "$aar")" ] && continue
    dir=$(unpack "$aar")
    [ -f "$dir/classes.jar" ] && unzip -qq -o "$dir/classes.jar" -d "$target/test-classes"
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
    -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_"

config=$target/test-classes/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=org.valrevo.app.untangle
PROPS
