#!/usr/bin/env bash
# Links the app's resources with Debian's aapt, as the Android build would: the AARs are unzipped,
# their classes.jar go onto the class paths (target/classes, target/test-classes), the resources of
# the app, Capacitor and each AAR become one resource APK with R classes for the libraries, and
# Robolectric is told where that APK and the manifest are.
set -euo pipefail
base=$1
target=$base/target
aars=$target/aar
gen=$target/generated-sources/aapt
capacitor=$base/node_modules/@capacitor/android/capacitor/src/main
framework=/usr/share/android-framework-res/framework-res.apk

mkdir -p "$gen" "$target/classes" "$target/test-classes/com/android/tools"
res_args=(-S "$base/src/main/res" -S "$capacitor/res")
packages=com.getcapacitor.android

unpack() { # aar, class output dir
    local dir=$aars/x/$(basename "$1" .aar)
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -q -o "$1" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -x 'META-INF/*' -d "$2"
    for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -x 'META-INF/*' -d "$2"; done
    echo "$dir"
}

for aar in "$aars"/main/*.aar; do
    dir=$(unpack "$aar" "$target/classes")
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # aapt 1 knows no aapt2-only <id name="..."/>.
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
        res_args+=(-S "$dir/res")
        packages=$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    fi
done
for aar in "$aars"/test/*.aar; do
    [ -f "$aar" ] && unpack "$aar" "$target/test-classes" > /dev/null
done

aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
    "${res_args[@]}" -A "$base/src/main/assets" -A "$capacitor/assets" \
    -J "$gen" --extra-packages "$packages" -F "$target/resources.ap_"
# The app keeps its own committed R.java.
rm -f "$gen/de/dranorix/offline/R.java"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=de.dranorix.offline
PROPS
