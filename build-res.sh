#!/usr/bin/env bash
# Android resource step for a Maven build without Gradle/SDK. Called by maven-antrun-plugin (generate-sources):
#   build-res.sh <app.package> <main AAR files, :-separated> <test-only AAR files>
# 1. unpacks every AAR dependency into target/aar/<name>/; its classes.jar (+ libs/*.jar) is unzipped into
#    target/classes (compile/provided AARs) or target/test-classes (test-only AARs, e.g. androidx.test:monitor)
# 2. patches copies of the AAR res dirs so Debian's aapt v1 accepts them
# 3. aapt: R.java for the app package, com.saint.gobain and every AAR package -> target/generated-sources/r,
#    compiled resources -> target/resources.ap_; writes com/android/tools/test_config.properties for Robolectric
# 4. makes a self-signed test TLS key/cert for the host names in stubs/hosts (once)
set -euo pipefail
pkg=$1; main_aars=$2; test_aars=$3
base=$(cd "$(dirname "$0")" && pwd); out=$base/target
rm -rf "$out/aar" "$out/generated-sources/r"; mkdir -p "$out/aar" "$out/classes" "$out/test-classes" "$out/generated-sources/r"
res=(-S "$base/src/main/res"); extra=com.saint.gobain

unpack() {  # <aar> <class dir>
  local d="$out/aar/$(basename "$1" .aar)"
  unzip -qo "$1" -d "$d"
  for j in "$d/classes.jar" "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$2"; done
  echo "$d"
}
IFS=:
for f in $main_aars; do
  [ -n "$f" ] || continue
  d=$(unpack "$f" "$out/classes")
  extra+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -d "$d/res" ] || continue
  find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)"/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' {} +
  find "$d/res" -path '*/layout*/*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
  res+=(-S "$d/res")
done
for f in $test_aars; do
  [ -n "$f" ] && unpack "$f" "$out/test-classes" >/dev/null
done
unset IFS

aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
  -J "$out/generated-sources/r" --extra-packages "$extra" -F "$out/resources.ap_"

mkdir -p "$out/test-classes/com/android/tools"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<EOT
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=$pkg
EOT

if [ ! -f "$out/test-trust.p12" ]; then
  san=$(awk '!/^#/ {for (i = 2; i <= NF; i++) printf "%sdns:%s", (n++ ? "," : ""), $i}' "$base/stubs/hosts")
  keytool -genkeypair -keystore "$out/test-server.p12" -storetype PKCS12 -storepass changeit -alias server \
    -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost -ext "SAN=$san,ip:127.0.0.1"
  keytool -exportcert -keystore "$out/test-server.p12" -storepass changeit -alias server -file "$out/test-server.crt"
  keytool -importcert -noprompt -keystore "$out/test-trust.p12" -storetype PKCS12 -storepass changeit -alias server -file "$out/test-server.crt"
fi
