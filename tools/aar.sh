#!/usr/bin/env bash
# Puts AndroidX AARs to use in a plain Maven build. Run by exec-maven-plugin in generate-sources, after
# maven-dependency-plugin copied the AARs/jars to target/aar/{main,test}:
#  1. classes.jar (+ libs/*.jar) of each main AAR -> target/classes, of each test AAR -> target/test-classes,
#     so kotlinc, javac and surefire see them with no class-path configuration;
#  2. aapt2 links src/main/res + every AAR's res against Debian's framework-res.apk into
#     target/android/resources.ap_ and generates each library's R class with the same ids
#     (javac'd into target/test-classes: only tests run them; the app's R stays in src/main/java);
#  3. writes com/android/tools/test_config.properties so Robolectric loads that manifest and resource apk.
# Needs: apt-get install -y aapt android-framework-res unzip
set -euo pipefail
T=target A=target/android FW=/usr/share/android-framework-res/framework-res.apk
rm -rf $A; mkdir -p $A/x $A/gen $T/classes $T/test-classes/com/android/tools
res=() pkgs=()
for scope in main test; do
  out=$T/classes; [ $scope = test ] && out=$T/test-classes
  for f in $T/aar/$scope/*; do
    jars=("$f")
    if [[ $f == *.aar ]]; then
      d=$A/x/$(basename "$f" .aar); unzip -qo "$f" -d "$d"
      jars=("$d"/classes.jar "$d"/libs/*.jar)
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
      if [ -d "$d/res" ]; then
        # android:lStar (API 31) is not in Debian's API-29 framework-res.apk: drop that styleable entry (androidx.core)
        grep -rl 'android:lStar' "$d/res" | xargs -r sed -i '/<attr name="android:lStar"\/>/d' || true
        aapt2 compile --dir "$d/res" -o "$d/res.zip"; res+=(-R "$d/res.zip")
      fi
    fi
    for j in "${jars[@]}"; do if [ -f "$j" ]; then unzip -qo "$j" -d $out; fi; done
  done
  rm -rf $out/module-info.class $out/META-INF/versions $out/META-INF/MANIFEST.MF
done
if [ ! -f src/main/AndroidManifest.xml ]; then echo "aar.sh: no src/main/AndroidManifest.xml, skipping resources"; exit 0; fi
# Test manifest = app manifest + androidx.activity.ComponentActivity (what ui-test-manifest adds, for createComposeRule()),
# less foregroundServiceType="microphone" (API 30), which Debian's API-29 framework-res.apk does not know.
sed -e 's# android:foregroundServiceType="microphone"##' -e 's#</application>#    <activity android:name="androidx.activity.ComponentActivity" android:exported="true"/>\n    </application>#' \
  src/main/AndroidManifest.xml > $A/AndroidManifest.xml
app_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -1)
if [ -d src/main/res ]; then aapt2 compile --dir src/main/res -o $A/app.zip; res+=(-R $A/app.zip); fi
assets=(); if [ -d src/main/assets ]; then assets=(-A src/main/assets); fi
aapt2 link -o $A/resources.ap_ -I $FW --manifest $A/AndroidManifest.xml --auto-add-overlay --non-final-ids \
  "${res[@]}" "${assets[@]}" --java $A/gen --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)"
find $A/gen -name R.java ! -path "$A/gen/${app_pkg//.//}/R.java" > $A/rfiles
javac -nowarn -encoding UTF-8 -d $T/test-classes @$A/rfiles
P=$PWD
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$P/$A/AndroidManifest.xml
android_merged_resources=$P/src/main/res
android_merged_assets=$P/src/main/assets
android_resource_apk=$P/$A/resources.ap_
android_custom_package=$app_pkg
PROPS
