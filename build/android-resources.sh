#!/usr/bin/env bash
# Build step that Maven runs in generate-sources (pom.xml), from the project root. It puts the
# AARs' classes on the class paths, packs the app's, the AARs' and Capacitor's resources with
# Debian's aapt, makes the R classes of the library packages, checks them against the
# hand-written com.ixtemex.app.R, and tells Robolectric where the packed resources are.
set -euo pipefail

framework=/usr/share/android-framework-res/framework-res.apk
capacitor=node_modules/@capacitor/android/capacitor/src/main
work=target/android
generated=target/generated-sources/aapt
rm -rf "$work" "$generated"
mkdir -p "$work/aar" "$work/aar-test" "$generated" target/classes target/test-classes/com/android/tools

# Maven puts no AAR on a class path: each AAR's classes.jar and libs/*.jar are unpacked instead.
unpack() { # folder of AARs, where they unpack, class-path folder
    for aar in "$1"/*.aar; do
        local dir="$2/$(basename "$aar" .aar)"
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$3"; fi
        done
    done
}
unpack target/aar/main "$work/aar" target/classes
unpack target/aar/test "$work/aar-test" target/test-classes

# The app's res comes first so that its resources win; every AAR with resources follows.
resources=(-S src/main/res)
packages=com.getcapacitor.android
for dir in "$work"/aar/*; do
    if [ -d "$dir/res" ]; then
        # aapt v1 rejects aapt2's <id name="x"/> shorthand.
        find "$dir/res" -path '*/values*' -name '*.xml' \
            -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
        resources+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    fi
done
resources+=(-S "$capacitor/res")

# Debian's framework-res (API 29) lacks android:lStar, which androidx.core uses, and the
# specialUse foreground service type: a tiny package named "android", given before it, declares
# both at their public ids.
mkdir -p "$work/newer/res/values"
echo '<manifest package="android"/>' > "$work/newer/AndroidManifest.xml"
cat > "$work/newer/res/values/attrs.xml" <<'XML'
<resources>
    <attr name="lStar" format="float"/>
    <public type="attr" name="lStar" id="0x01010647"/>
    <attr name="foregroundServiceType"><flag name="specialUse" value="0x40000000"/></attr>
    <public type="attr" name="foregroundServiceType" id="0x01010599"/>
</resources>
XML
aapt package -f -x -M "$work/newer/AndroidManifest.xml" -S "$work/newer/res" -F "$work/newer.apk"

mkdir -p "$work/gen"
# aapt's warnings run to hundreds of lines: they are kept in a log, shown when it fails.
aapt package -f --auto-add-overlay --extra-packages "$packages" \
    -M src/main/AndroidManifest.xml "${resources[@]}" -A "$capacitor/assets" \
    -I "$work/newer.apk" -I "$framework" -m -J "$work/gen" -F "$work/resources.apk" \
    > "$work/aapt.log" 2>&1 || { grep -v 'ResourceType W' "$work/aapt.log" >&2; exit 1; }

# Prints "class.field value" for each int field of an R.java.
fields() {
    awk '/ class [A-Za-z_]+/ { sub(/.* class /, ""); sub(/[ {].*/, ""); type = $0; next }
         / int [A-Za-z0-9_]+ *=/ { sub(/.* int /, ""); gsub(/[ ;]/, ""); split($0, kv, "=");
                                   print type "." kv[1], kv[2] }' "$1" |
        while read -r name value; do echo "$name $((value))"; done | sort
}
app=com/ixtemex/app/R.java
mismatches=$(join <(fields src/main/java/$app) <(fields "$work/gen/$app") | awk '$2 != $3')
if [ -n "$mismatches" ]; then
    echo "src/main/java/$app disagrees with aapt (field, written, packed):" >&2
    echo "$mismatches" >&2
    exit 1
fi
rm "$work/gen/$app"
cp -r "$work/gen/." "$generated"

cat > target/test-classes/com/android/tools/test_config.properties <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$work/resources.apk
android_custom_package=com.ixtemex.app
PROPERTIES
