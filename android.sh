#!/bin/bash
# Android build steps that Maven lacks: Capacitor's source from npm, the AARs' classes, resources and
# assets, R and the resource APK from Debian's aapt, and Robolectric's test_config.properties.
set -euo pipefail
t=target
cap=$t/capacitor/package/capacitor/src/main
if [ ! -d $cap ]; then
  mkdir -p $t/capacitor
  (cd $t/capacitor && npm pack -q @capacitor/android@7.6.10 >/dev/null && tar xzf capacitor-android-7.6.10.tgz)
fi
rm -rf $t/aar $t/assets && mkdir -p $t/aar $t/assets $t/classes $t/generated-sources/r
cp -r src/main/assets/. $cap/assets/. $t/assets/
res=(-S src/main/res -S $cap/res)
packages=com.getcapacitor.android
for aar in $t/aars/*.aar; do
  dir=$t/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d $t/classes
  done
  [ -d "$dir/assets" ] && cp -r "$dir/assets/." $t/assets/
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt v1 reads neither the aapt2 shorthand <id name=.../> nor android:lStar (API 31).
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
      -e '/<attr name="android:lStar"/d' {} +
    res+=(-S "$dir/res")
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  fi
done
sed 's/\${applicationId}/cn.zalratix/g' src/main/AndroidManifest.xml > $t/AndroidManifest.xml
aapt package -f -m --auto-add-overlay -M $t/AndroidManifest.xml "${res[@]}" -A $t/assets \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$packages" \
  -J $t/generated-sources/r -F $t/resources.ap_
# androidx.core reads the lStar index under its android: name too.
sed -i 's/\(public static final int ColorStateListItem_lStar = \([0-9]*\);\)/\1 public static final int ColorStateListItem_android_lStar = \2;/' \
  $t/generated-sources/r/androidx/core/R.java
mkdir -p $t/test-classes/com/android/tools
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=cn.zalratix\n' \
  "$PWD/$t/AndroidManifest.xml" "$PWD/$t/resources.ap_" > $t/test-classes/com/android/tools/test_config.properties
# The stand-in servers' certificate, trusted by the start and the tests.
[ -f $t/stubs.p12 ] || keytool -genkeypair -keystore $t/stubs.p12 -storetype PKCS12 -storepass stubstore \
  -alias stubs -keyalg RSA -dname CN=stubs -validity 3650 -ext SAN=dns:gitee.com,dns:yjzf-gd.i-aq.cn >/dev/null 2>&1
# The resource pack that the release server stand-in serves for v0.1.1 (stubs/data/releases).
rm -f $t/mem-toolkit-v0.1.1-resources.zip && (cd src/main/assets && zip -qr ../../../$t/mem-toolkit-v0.1.1-resources.zip fonts models)
