#!/bin/bash
# Run by exec-maven-plugin in generate-sources. target/aars.txt lists every resolved AAR (all scopes, Maven's
# resolution order), written by dependency:build-classpath in initialize. For each AAR: unpack it, unzip its
# classes.jar (+ libs/*.jar) into target/classes so it is on the compile and test class path, and add its res/
# to aapt as an overlay and its package to --extra-packages. aapt then writes R.java for the app and every
# library package plus the binary resource APK that Robolectric loads (via test_config.properties).
# The code reaches the app's R also as app.R and res.R: the same R is written under those packages too.
set -euo pipefail
T=$PWD/target
FW=/usr/share/android-framework-res/framework-res.apk
pkg() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -1; }
RES=(-S src/main/res) PKGS=(app res)
rm -rf "$T/aar" "$T/classes"   # no stale library classes after a version change
mkdir -p "$T/aar" "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
for aar in $(tr : ' ' < "$T/aars.txt"); do
  d=$T/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$T/classes"; done
  if [ -d "$d/res" ]; then
    # aapt v1 rejects three things aapt2 accepts: forward references to ids in layouts (@id/x before
    # @+id/x: material), <id name="x"/> (lifecycle, savedstate), and a format on a redeclared android:
    # attr inside <declare-styleable> (constraintlayout).
    find "$d/res" -path '*/layout*/*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr (format="[^"]*" +)?name="(android:[^"]+)"( +format="[^"]*")?[[:space:]]*/>#<attr name="\2"/>#g' {} +
    RES+=(-S "$d/res")   # first -S wins on conflicts: app first, then libraries in resolution order
    PKGS+=("$(pkg "$d/AndroidManifest.xml")")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${RES[@]}" -I "$FW" \
  --extra-packages "$(IFS=:; echo "${PKGS[*]}")" -J "$T/generated-sources/r" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$(pkg src/main/AndroidManifest.xml)
PROPS
