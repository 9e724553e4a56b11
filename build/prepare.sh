#!/usr/bin/env bash
# Android steps of the Maven build (phase generate-sources):
#  1. the sources that compile: src/main/java less the files named in build/excluded.txt;
#  2. the classes of the AARs (copied to target/aar-files) into target/classes (test-only AARs into target/test-classes);
#  3. aapt over src/main/res and every AAR's res: the R classes and the resource APK;
#  4. Robolectric's test config, naming that APK and the manifest.
set -euo pipefail
cd "$(dirname "$0")/.."
t=$PWD/target
mkdir -p "$t/aars" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"

rm -rf "$t/included-sources" && mkdir -p "$t/included-sources"
sed -e 's/#.*//' -e 's/[[:space:]]*$//' build/excluded.txt | grep -v '^$' > "$t/excluded.lst" || true
(cd src/main/java && find . -type f \( -name '*.java' -o -name '*.kt' \) | sed 's|^\./||' \
    | grep -vxF -f "$t/excluded.lst" | tar -cf - -T -) | tar -C "$t/included-sources" -xf -

res=() pkgs=()
for a in "$t"/aar-files/*.aar; do
    d=$t/aars/$(basename "$a" .aar)
    [ -d "$d" ] || unzip -qq "$a" -d "$d"

    case $(basename "$d") in monitor-*|espresso-*) dest=$t/test-classes ;; *) dest=$t/classes ;; esac
    if [ ! -f "$d/.unpacked" ]; then
        for j in "$d"/classes.jar "$d"/libs/*.jar; do
            [ -f "$j" ] && unzip -qqo "$j" -d "$dest" -x 'META-INF/*' && unzip -qqo "$j" 'META-INF/*.kotlin_module' -d "$dest" 2>/dev/null || true
        done
        touch "$d/.unpacked"
    fi
    [ -d "$d/res" ] && res+=(-S "$d/res")
    [ "$dest" = "$t/classes" ] && pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
extra=$(IFS=:; echo "${pkgs[*]}"):fi.lanrovia.alcom:fi.lanrovia.hbx.mediaplayer

aapt package -f -m --auto-add-overlay -J "$t/generated-sources/r" -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" -F "$t/resources.ap_"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=fi.lanrovia.hbx.api.client
PROPS
