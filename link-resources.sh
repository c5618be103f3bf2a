#!/bin/sh
# The resource step of the build (Maven runs it in generate-sources, after copying the AARs
# into target/aar/main and target/aar/test):
#  - unpacks each AAR, puts its classes.jar on the class path (target/classes, or target/test-classes
#    for the test AARs) and hands its res/ to aapt;
#  - links src/main/AndroidManifest.xml, src/main/res and src/main/assets with Debian's aapt into
#    target/resources.ap_, the apk that Robolectric loads (src/test/resources/com/android/tools/
#    test_config.properties);
#  - writes the R classes of the libraries (--extra-packages) to target/generated-sources/aapt.
#    The app's own R is src/main/java/com/dallevan/decom/fp/R.java: aapt's copy is dropped.
set -e
cd "$(dirname "$0")"
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar/x $T/generated-sources/aapt
mkdir -p $T/aar/x $T/classes $T/test-classes $T/generated-sources/aapt

res="" packages=""
for scope in main test; do
  for aar in $T/aar/$scope/*.aar; do
    [ -f "$aar" ] || continue
    d=$T/aar/x/$scope-$(basename "$aar" .aar)
    mkdir -p "$d"
    unzip -q -o "$aar" -d "$d"
    if [ $scope = main ]; then classes=$T/classes; else classes=$T/test-classes; fi
    [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d $classes
    if [ $scope = main ] && [ -d "$d/res" ]; then
      # aapt v1 doesn't know the <id name=".."/> tag of newer AARs: write it as an item
      grep -rl '<id ' "$d/res/values" 2>/dev/null | xargs -r sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g'
      res="$res -S $d/res"
      packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
    fi
  done
done

assets=""
[ -d src/main/assets ] && assets="-A src/main/assets"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res $res $assets \
  -I $FRAMEWORK --extra-packages "${packages#:}" \
  -J $T/generated-sources/aapt -F $T/resources.ap_
rm $T/generated-sources/aapt/com/dallevan/decom/fp/R.java
