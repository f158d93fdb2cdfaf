#!/usr/bin/env bash
# Prepares the Android side of the build: unpacks the AndroidX AARs that the dependency plugin
# copied (their classes into the classes folder, the test AARs' into the test classes), compiles
# the resources with aapt into R sources and a resource apk, and writes Robolectric's test config.
# Usage: android.sh <target dir> <generated R sources dir>
set -euo pipefail
target=$1
gen=$2
base=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk

rm -rf "$target/aar" "$gen"
mkdir -p "$target/aar" "$gen" "$target/classes" "$target/test-classes/com/android/tools"

res_args=()
packages=()
for kind in main test; do
    for aar in "$target/aars/$kind"/*.aar; do
        dir="$target/aar/$(basename "$aar" .aar)"
        unzip -qo "$aar" -d "$dir"
        classes="$target/classes"
        [[ $kind == test ]] && classes="$target/test-classes"
        [[ -f "$dir/classes.jar" ]] && unzip -qo "$dir/classes.jar" -d "$classes"
        if [[ $kind == main && -d "$dir/res" ]]; then
            res_args+=(-S "$dir/res")
            package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
            # androidx.core ships its R in the project's sources
            [[ $package != androidx.core ]] && packages+=("$package")
        fi
    done
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -I "$framework" \
    -S "$base/src/main/res" "${res_args[@]}" \
    -J "$gen" \
    --extra-packages "$extra" \
    -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/resources.ap_
android_custom_package=fm.mystage.note_recognition
android_merged_manifest=$base/src/main/AndroidManifest.xml
EOF
