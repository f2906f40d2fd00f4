#!/usr/bin/env bash
# Run by exec-maven-plugin in generate-sources, after maven-dependency-plugin copied every AAR to target/aar.
# Puts each AAR's classes into target/classes, builds target/resources.ap_ with aapt (app res + all AAR res),
# compiles R classes for the library packages only (the app keeps its hand-written R.java), and writes
# Robolectric's com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")"
T=target FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f $FW ] || { echo "android-prep: apt-get install aapt android-framework-res" >&2; exit 1; }
PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -1)
rm -rf $T/aar-x $T/gen-r $T/gen-res $T/lstar
mkdir -p $T/aar-x $T/gen-r $T/gen-res/values $T/lstar/res/values $T/classes $T/test-classes/com/android/tools
RES=() PKGS=
for aar in $T/aar/*.aar; do
  d=$T/aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/classes; done
  [ -d "$d/res" ] && RES+=(-S "$d/res")
  # aapt1 does not know the <id name=".."/> shorthand that newer AARs use
  [ -f "$d/res/values/values.xml" ] && sed -i -E 's#<id name="([^"]+)" */>#<item type="id" name="\1"/>#g' "$d/res/values/values.xml"
  [ -s "$d/R.txt" ] && PKGS+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
done
# API-29 framework-res lacks android:attr/lStar (API 31) that androidx.core >= 1.7 uses: a one-attr "android" package
# with lStar's real id, given to aapt as a second -I, fills the gap.
echo '<manifest package="android"/>' > $T/lstar/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > $T/lstar/res/values/attrs.xml
aapt package -f -x -M $T/lstar/AndroidManifest.xml -S $T/lstar/res -F $T/lstar.apk
# Pin the ids of the hand-written R.java: generate public.xml (+ <item type="id"> so ids exist) from it.
{ echo '<resources>'
  grep -oE 'class [A-Za-z_]+|int [A-Za-z0-9_]+ *= *0x[0-9a-fA-F]+' src/main/java/${PKG//.//}/R.java | awk '
    /^class/ { t = $2; next }
    t != "styleable" { gsub(/ /, ""); split(substr($0, 4), a, "=")
      if (t == "style") gsub(/_/, ".", a[1])
      if (t == "id") printf "  <item type=\"id\" name=\"%s\"/>\n", a[1]
      printf "  <public type=\"%s\" name=\"%s\" id=\"%s\"/>\n", t, a[1], a[2] }'
  echo '</resources>'; } > $T/gen-res/values/public.xml
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $FW -I $T/lstar.apk \
  -S $T/gen-res -S src/main/res "${RES[@]}" --extra-packages "${PKGS#:}" \
  -J $T/gen-r -F $T/resources.ap_ 2>&1 | { grep -v '^ResourceType W' || true; }   # drop lStar-stub warnings
rm -rf $T/gen-r/${PKG//.//}            # the app keeps its own R.java
javac -nowarn -encoding UTF-8 -d $T/classes $(find $T/gen-r -name R.java)
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=$PKG
P
