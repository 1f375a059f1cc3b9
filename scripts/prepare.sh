#!/usr/bin/env bash
# What Maven can't do for an Android app, run by the build in generate-sources: the AARs' classes onto the
# class path, the resource apk and the libraries' R classes from Debian's aapt, Robolectric's
# test_config.properties, and the native core stand-in (stubs/jirvscore) built with gcc.
set -euo pipefail
cd "$(dirname "$0")/.."
jhome=$1
t=target
rm -rf $t/aar $t/gen
mkdir -p $t/classes $t/test-classes $t/aar $t/gen $t/native $t/test-classes/com/android/tools
pkgs=()
res=()
for aar in $t/aars/*/*.aar; do
  out=$t/classes
  case $aar in */test/*) out=$t/test-classes ;; esac
  d=$t/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" classes.jar 'libs/*' AndroidManifest.xml 'res/*' -d "$d" 2>/dev/null || [ $? = 11 ]
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -e "$jar" ]; then unzip -qo "$jar" -d $out; fi
  done
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d"/AndroidManifest.xml | head -n 1)")
  if [ -d "$d"/res ]; then
    # aapt v1 reads neither <id name=".."/> nor the lStar attribute of newer AARs.
    find "$d"/res -name '*.xml' -exec sed -i -E -e 's#<id name="([^"]*)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
      -e 's#[[:space:]]android:lStar="[^"]*"##g' -e 's#<attr name="android:lStar"[[:space:]]*/>##g' {} +
    res+=(-S "$d"/res)
  fi
done
# Debian's framework-res is API 29, which has no foregroundServiceType specialUse (API 34): aapt gets the
# manifest without it; Robolectric reads the manifest itself.
mkdir -p $t/aapt
sed 's/ android:foregroundServiceType="specialUse"//' src/main/AndroidManifest.xml > $t/aapt/AndroidManifest.xml
aapt package -f -m --auto-add-overlay -M $t/aapt/AndroidManifest.xml -S src/main/res "${res[@]}" \
  --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -F $t/resources.ap_ -J $t/gen
# The app's R stays the checked-in one (res/values/public.xml gives its ids); androidx.core looks up
# <Styleable>_android_lStar, which stands for the stripped attribute.
rm $t/gen/com/ralvevik/ai/R.java
find $t/gen -name R.java -exec sed -i -E 's/^(.*int )(\w+)_lStar = (\w+);/&\n\1\2_android_lStar = \3;/' {} +
find $t/gen -name R.java -print0 | xargs -0 "$jhome"/bin/javac -nowarn -encoding UTF-8 -d $t/classes
cat > $t/test-classes/com/android/tools/test_config.properties <<END
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.ralvevik.ai
END
gcc -shared -fPIC -O2 -I"$jhome"/include -I"$jhome"/include/linux -o $t/native/libjirvscore.so stubs/jirvscore/jirvscore.c
