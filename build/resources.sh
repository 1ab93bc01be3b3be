#!/bin/bash
# Unpacks the AARs that maven-dependency-plugin copied, compiles the resources with Debian's aapt and
# writes the test config through which Robolectric loads them. Run by Maven (generate-sources).
set -euo pipefail
T=$PWD/target
rm -rf "$T/aar" "$T/aar-test-classes"
mkdir -p "$T/aar" "$T/classes" "$T/aar-test-classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
RES=(-S src/main/res)
# an AAR's classes, with the Kotlin module files through which kotlinc finds top-level functions
# (unzip exits 11 when nothing matches)
classes() { unzip -qo "$1" -d "$2" -x 'META-INF/*' || [ $? -eq 11 ]; unzip -qo "$1" 'META-INF/*.kotlin_module' -d "$2" || [ $? -eq 11 ]; }
for f in "$T"/aars-all/*.aar; do
  [ -e "$f" ] || continue
  n=$(basename "$f" .aar)
  d="$T/aar/$n"
  unzip -qo "$f" -d "$d"
  if [ -e "$T/aars/$n.aar" ]; then
    # a library of the app: its classes join the app's, its resources go to aapt
    [ -f "$d/classes.jar" ] && classes "$d/classes.jar" "$T/classes"
    if [ -d "$d/res" ]; then
      # aapt v1 rejects <id name="..."/> in values (lifecycle 2.6): the same id as an item
      find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
      RES+=(-S "$d/res")
    fi
  else
    # test-only (androidx.test:monitor, brought by Robolectric)
    [ -f "$d/classes.jar" ] && classes "$d/classes.jar" "$T/aar-test-classes"
  fi
done
EXTRA=""
[ -f build/extra-packages.txt ] && EXTRA=$(tr -d '[:space:]' < build/extra-packages.txt)
ASSETS=()
[ -d src/main/assets ] && ASSETS=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --no-crunch -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${RES[@]}" "${ASSETS[@]}" \
  ${EXTRA:+--extra-packages "$EXTRA"} -J "$T/generated-sources/r" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.garrilin.switcher
PROPS
