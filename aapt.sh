#!/bin/sh
# Run by Maven (exec-maven-plugin, generate-sources). Puts the classes of every AAR listed in
# target/aars.txt into target/classes, compiles app + AAR resources with Debian's aapt into
# target/resources.ap_ and R.java, and tells Robolectric where that APK is.
set -e
T=$PWD/target
[ -f "$T/resources.ap_" ] && [ -z "$(find pom.xml "$0" src/main "$T/aars.txt" -newer "$T/resources.ap_" ! -name '*.java')" ] && exit 0
rm -rf "$T/aar" "$T/classes" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
S= P= i=0
for f in $(tr : ' ' < "$T/aars.txt"); do
  i=$((i+1)) d=$T/aar/$i
  unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$T/classes"; done
  [ -d "$d/res" ] && S="$S -S $d/res"
  [ -s "$d/R.txt" ] && P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
done
# aapt v1 with framework-res 29 rejects two things in current AARs: the aapt2 shorthand
# <id name="x"/>, and androidx.core's android:lStar (API 31). The latter becomes a local attr
# android_lStar, so androidx.core.R.styleable.ColorStateListItem_android_lStar still exists.
[ -n "$S" ] && sed -i -e 's|<id name=\("[^"]*"\) */>|<item type="id" name=\1/>|g' \
  -e 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|' "$T"/aar/*/res/values*/*.xml
A=; [ -d src/main/assets ] && A="-A src/main/assets"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res $S $A \
  -J "$T/generated-sources/r" --extra-packages "${P#:}" -F "$T/resources.ap_"
echo "android_resource_apk=$T/resources.ap_" > "$T/test-classes/com/android/tools/test_config.properties"
