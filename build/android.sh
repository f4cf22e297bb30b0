#!/usr/bin/env bash
# Android's part of the build, which Maven has no plugin for: unpacks the AARs (classes onto the class path,
# resources beside the app's), links the resources with Debian's aapt into the APK that Robolectric loads,
# makes R for the app and every library package, BuildConfig, and the stub server's TLS key.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target; APP=com.zenrolix.vinestride
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes $T/aar-res $T/generated-sources/android/com/zenrolix/vinestride

if [ ! -f $T/aars.stamp ] || [ pom.xml -nt $T/aars.stamp ]; then
  rm -rf $T/aar-res/* $T/aar-tmp; mkdir -p $T/aar-tmp
  for aar in $T/aars/all/*.aar; do
    name=$(basename "$aar" .aar); dir=$T/aar-tmp/$name
    unzip -q -o "$aar" -d "$dir"
    # Main AARs go with the app's classes; test-only ones with the tests'.
    out=$T/test-classes; [ -f "$T/aars/main/$name.aar" ] && out=$T/classes
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && { unzip -q -o "$jar" -d $out || [ $? = 11 ]; }
    done
    if [ -f "$T/aars/main/$name.aar" ] && [ -d "$dir/res" ]; then
      mkdir -p $T/aar-res/$name && cp -r "$dir/res" $T/aar-res/$name/
      sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1 > $T/aar-res/$name/package
    fi
  done
  # Debian's aapt (Android 10) reads neither <id name=".."/> nor API 31's android:lStar.
  grep -rl '<id name=' $T/aar-res | xargs -r sed -i 's|<id name="\([^"]*\)"\s*/>|<item name="\1" type="id"/>|g'
  grep -rl 'android:lStar' $T/aar-res | xargs -r sed -i '/<attr name="android:lStar"\/>/d; /<attr name="android:lStar"[^>]*>.*<\/attr>/d; /<attr name="android:lStar"[^>]*\/>/d'
  rm -rf $T/aar-tmp; touch $T/aars.stamp
fi

sed "s/\${packageName}/$APP/g" src/main/AndroidManifest.xml > $T/AndroidManifest.xml
res=(); pkgs=()
for d in $T/aar-res/*/; do res+=(-S "$d/res"); pkgs+=("$(cat "$d/package")"); done
aapt package -f -m --auto-add-overlay -M $T/AndroidManifest.xml -I $FW -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $T/generated-sources/android -F $T/resources.ap_
# androidx.core reads this index; it points at core's own lStar attribute.
sed -i 's/\(public static final int ColorStateListItem_lStar=\([0-9]*\);\)/\1 public static final int ColorStateListItem_android_lStar=\2;/' \
  $T/generated-sources/android/androidx/core/R.java

cat > $T/generated-sources/android/com/zenrolix/vinestride/BuildConfig.java <<JAVA
package $APP;
public final class BuildConfig {
    public static final String WALK_BASE_URL = "https://walkboard.example";
}
JAVA
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/$T/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=$APP
PROPS

# The stub walks server's key, and a trust store holding its certificate.
if [ ! -f $T/walkboard-trust.p12 ]; then
  keytool -genkeypair -alias walkboard -keyalg RSA -keysize 2048 -validity 3650 -dname CN=walkboard.example \
    -ext SAN=dns:walkboard.example -keystore $T/walkboard.p12 -storetype PKCS12 -storepass changeit -keypass changeit -noprompt
  keytool -exportcert -alias walkboard -keystore $T/walkboard.p12 -storepass changeit -file $T/walkboard.crt
  keytool -importcert -alias walkboard -file $T/walkboard.crt -keystore $T/walkboard-trust.p12 -storetype PKCS12 -storepass changeit -noprompt
fi
