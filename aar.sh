#!/bin/sh
# Called by the build (pom.xml): unpacks the AARs that Maven copied to target/aar onto the class
# paths and makes R.java and the resource apk with Debian's aapt, for the app and its libraries.
set -e
t=target
mkdir -p $t/aar-x $t/classes $t/test-classes/com/android/tools $t/r
res="-S src/main/res"
pk=""
for a in $t/aar/*/*.aar; do
    d=$t/aar-x/$(basename "$a" .aar)
    unzip -qo "$a" -d "$d"
    case $a in */test/*) out=$t/test-classes ;; *) out=$t/classes ;; esac
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -qo "$j" -d $out
    done
    if [ $out = $t/classes ] && [ -n "$(ls "$d"/res 2>/dev/null)" ]; then
        res="$res -S $d/res"
        pk="$pk:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d"/AndroidManifest.xml)"
    fi
done
aapt package -f -m --auto-add-overlay --extra-packages "${pk#:}" -M src/main/AndroidManifest.xml $res \
    -I /usr/share/android-framework-res/framework-res.apk -J $t/r -F $t/res.apk
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$PWD/$t/res.apk" "$PWD/src/main/AndroidManifest.xml" \
    > $t/test-classes/com/android/tools/test_config.properties
