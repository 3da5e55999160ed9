#!/bin/bash
# Desempaca los AAR que copió Maven (target/aar): sus clases van a target/classes
# (las de prueba a target/test-classes), sus res/ se enlazan con aapt junto con
# src/main/res en target/recursos.apk, y las R de las librerías van a target/r.
set -e
cd "$(dirname "$0")/.."
t=target; x=$t/aar/x
rm -rf $x $t/r; mkdir -p $x $t/r $t/classes $t/test-classes $t/assets
res=(); pkgs=()
for a in $t/aar/test/*.aar; do
  n=$(basename "$a" .aar); d=$x/$n; out=$t/test-classes
  unzip -qo "$a" -d $d
  [ -e $t/aar/main/$n.aar ] && out=$t/classes
  for j in $d/classes.jar $d/libs/*.jar; do
    [ -e "$j" ] && unzip -qo "$j" -d $out -x 'META-INF/*'
  done
  [ $out = $t/classes ] && [ -d $d/res ] || continue
  # aapt v1 no lee tres formas de aapt2.
  find $d/res -path '*/values*' -name '*.xml' -exec sed -i -E \
    -e 's/<id name=/<item type="id" name=/g' \
    -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' \
    -e 's/(<attr name="android:[^"]*") format="[^"]*"/\1/g' {} +
  find $d/res -name '*.xml' ! -path '*/values*' -exec sed -i 's/="@id\//="@+id\//g' {} +
  res+=(-S $d/res)
  pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1))
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  -F $t/recursos.apk -J $t/r --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
# La R de la app es la de src/main/java.
rm $t/r/com/tallavio/chofer/R.java
# Robolectric encuentra la app por este archivo.
mkdir -p $t/test-classes/com/android/tools
cat > $t/test-classes/com/android/tools/test_config.properties <<FIN
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/recursos.apk
android_merged_assets=$PWD/$t/assets
android_custom_package=com.tallavio.chofer
FIN
