#!/usr/bin/env bash
# Unpacks the AARs' classes and resources, links the app's resources with Debian's aapt
# into R classes and the resource APK that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/generated-sources/r $T/aar-res $T/test-classes/com/android/tools
res_args=()
pkgs=com.lannorio.arc_face:com.pelvono.serverapi
for aar in $T/aar/*.aar; do
  dir=$T/aar-res/$(basename "$aar" .aar)
  rm -rf "$dir"; mkdir -p "$dir"
  unzip -qo "$aar" classes.jar 'res/*' AndroidManifest.xml -d "$dir" 2>/dev/null || true
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $T/classes
  if [ -d "$dir/res" ]; then
    # aapt 1 reads ids only as <item type="id"/>
    find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)" */>#<item name="\1" type="id"/>#g' {} +
    res_args+=(-S "$dir/res")
    pkgs+=":$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I $FW --extra-packages "$pkgs" -J $T/generated-sources/r -F $T/doorface.ap_
# R classes compiled here: as Java sources their packages would hide the AARs' nested classes from kotlinc
javac -nowarn -d $T/classes $(find $T/generated-sources/r -name R.java)
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/doorface.ap_
android_custom_package=com.lordefen.doorface
PROPS
# AIDL interface of the temperature service (Debian's aidl)
rm -rf $T/generated-sources/aidl
aidl --lang=java -p src/main/aidl/declarations.aidl -I src/main/aidl -o $T/generated-sources/aidl \
  src/main/aidl/com/common/thermalimage/ITemperatureService.aidl
# stand-in for the native peripheral libraries, loaded from target/native (java.library.path)
jdk=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
mkdir -p $T/native
gcc -shared -fPIC -I"$jdk/include" -I"$jdk/include/linux" stubs/native/posutil.c -o $T/native/libposutil.so
ln -sf libposutil.so $T/native/libtps980posutil.so
