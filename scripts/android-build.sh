#!/usr/bin/env bash
# Android part of the build, run by Maven (exec-maven-plugin) after the AARs are unpacked:
# AAR classes onto the class path, R and the resource APK from Debian's aapt, the JNI libraries
# (teap, and the msaoaidsec stand-in) from gcc, and the test_config.properties Robolectric reads.
set -euo pipefail
target=$1
java_home=$2
base=$(cd "$(dirname "$0")/.." && pwd)
aars=$target/aars
gen=$target/generated-sources/r
mkdir -p "$target/classes" "$gen" "$target/native" "$target/test-classes/com/android/tools"

res_args=()
packages=()
for file in "$aars"/*.aar; do
  aar=${file%.aar}
  rm -rf "$aar" && mkdir -p "$aar" && (cd "$aar" && unzip -qo "$file")
  [ -f "$aar/classes.jar" ] && (cd "$target/classes" && unzip -qqo "$aar/classes.jar" -x "META-INF/*" 2>/dev/null || true)
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    # Debian's aapt wants <item type="id"> where some AARs write <id>
    find "$aar/res" -name 'values*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res_args+=(-S "$aar/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
  fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
  --auto-add-overlay --extra-packages "$extra" -A "$base/src/main/assets" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$gen" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=com.solratix.file_tool
PROPS

jni=(-shared -fPIC -I"$java_home/include" -I"$java_home/include/linux")
gcc "${jni[@]}" -o "$target/native/libteap.so" "$base/src/main/cpp/teap.c"
gcc "${jni[@]}" -o "$target/native/libmsaoaidsec.so" "$base/stubs/native/msaoaidsec.c"
