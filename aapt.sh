#!/usr/bin/env bash
# Generates R with Debian's aapt, packs the resources for Robolectric, puts each AAR's
# classes.jar into the class output and writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")"
out="$1"
res=() pkgs=()
for f in $(find "$out/aars" -name "*.aar"); do
  [ -d "${f%.aar}" ] || unzip -qo "$f" -d "${f%.aar}"
done
for aar in $(find "$out/aars" -name AndroidManifest.xml -printf '%h\n' | sort); do
  [ -d "$aar/res" ] && res+=(-S "$aar/res")
  if [ -s "$aar/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
  fi
  mkdir -p "$out/classes"
  [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d "$out/classes"
done
mkdir -p "$out/generated-sources/r"
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J "$out/generated-sources/r" --extra-packages "$extra" -F "$out/resources.ap_"
cfg="$out/test-classes/com/android/tools"
mkdir -p "$cfg"
cat > "$cfg/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.teldazo.kisahmotivasihidup
PROPS
