#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the androidx aars that the
# dependency plugin copied to target/aar (target/test-aar: those the tests alone
# use), puts their classes into target/classes (target/test-classes),
# compiles the app's and the libraries' resources with Debian's aapt into
# target/resources.ap_ (ids pinned by src/main/res/values/public.xml, so R.java
# keeps its values), compiles the libraries' R classes, and tells Robolectric
# where the resources are (com/android/tools/test_config.properties).
set -euo pipefail
cd "$(dirname "$0")/.."
top=$PWD/target
mkdir -p "$top/classes" "$top/assets" "$top/test-classes/com/android/tools"
res=(-S src/main/res)
pkgs=()
unpack() { # aar, folder for its classes
    local dir=${1%.aar}
    rm -rf "$dir" && mkdir -p "$dir" && (cd "$dir" && jar xf "$1")
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ ! -f "$jar" ] || (cd "$2" && jar xf "$jar")
    done
}
for aar in "$top"/test-aar/*.aar; do
    unpack "$aar" "$top/test-classes"
done
for aar in "$top"/aar/*.aar; do
    unpack "$aar" "$top/classes"
    dir=${aar%.aar}
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    if [ -d "$dir/res" ]; then
        # Debian's aapt does not know the <id name="x"/> shorthand.
        find "$dir/res" -name '*.xml' -exec sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
        res+=(-S "$dir/res")
    fi
done
extra=$(IFS=:; echo "${pkgs[*]:1}")
rm -rf "$top/generated-sources/aapt" && mkdir -p "$top/generated-sources/aapt"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$top/generated-sources/aapt" -F "$top/resources.ap_" \
    --custom-package "${pkgs[0]}" --extra-packages "$extra"
javac -nowarn -d "$top/classes" $(find "$top/generated-sources/aapt" -name R.java)
cat > "$top/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$top/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$top/assets
android_custom_package=com.renbezo.udpapplication
PROPS
