#!/bin/sh
# Run by `mvn` (generate-sources), after maven-dependency-plugin copied every AAR to target/aar.
# Unpacks the AARs, links all resources with Debian's aapt into target/prirelin.ap_ (the APK that
# Robolectric loads, see src/test/resources/com/android/tools/test_config.properties), writes R.java
# for io.prirelin and for every AAR package that has resources, and puts the AAR classes and the
# compiled R classes into target/classes, where kotlinc and the tests find them.
set -e
cd "$(dirname "$0")"
FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f $FW ] || { echo "needs: apt-get install aapt android-framework-res" >&2; exit 1; }
A=target/aar; G=target/generated-sources/r; C=target/classes
rm -rf $A/x $G; mkdir -p $G $C $A/x/ids/res/values
S=; P=
for f in $A/*.aar; do
  d=$A/x/$(basename "$f" .aar)
  mkdir -p "$d"; unzip -q -o "$f" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d $C
  if [ -d "$d/res" ]; then
    S="$S -S $d/res"
    # aapt (v1) reads neither aapt2's <id name=".."/> nor a format= on an android: attr in a styleable
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
      -e 's/<attr format="[^"]*" \(name="android:[^"]*"\)/<attr \1/g' {} +
  fi
  [ -s "$d/R.txt" ] && P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
done
# aapt (v1) fails on @id/x used above its @+id/x in a layout: declare every id up front
{ echo '<resources>'; grep -rhoE '@\+id/[A-Za-z0-9_]+' $A/x/*/res src/main/res | sort -u |
  sed 's|@+id/\(.*\)|<item type="id" name="\1"/>|'; echo '</resources>'; } > $A/x/ids/res/values/ids.xml
R="--auto-add-overlay -S src/main/res $S -S $A/x/ids/res -I $FW"
# The library's manifest gives the R classes; Robolectric reads the manifest inside the APK, so the
# APK it loads is linked with the host's merged manifest (example/), as a host app's would be.
aapt package -f -m -M src/main/AndroidManifest.xml $R --extra-packages "${P#:}" -J $G
aapt package -f -M example/AndroidManifest.xml $R -F target/prirelin.ap_
javac -nowarn --release 8 -d $C $(find $G -name R.java)
