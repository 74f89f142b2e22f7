#!/usr/bin/env bash
# Sets up the Kerberos realm that KerberosLoginTest uses, on the loopback address: installs
# Debian's KDC, creates the realm STANDIN.TEST with the user principal alice (a stand-in user)
# and the service principal HTTP/127.0.0.1, writes krb5.conf, alice.keytab and http.keytab into
# DIR and starts the KDC (its process id in DIR/kdc.pid). The test finds DIR in the environment
# variable KERBEROS_TEST_DIR.
# Usage: .ci/kerberos-setup.sh DIR
set -euo pipefail
dir=$(cd "$1" && pwd)
realm=STANDIN.TEST
# a port no one listens on (KDCs share a port, so one left from an earlier run would answer too)
port=$((20000 + RANDOM % 12000))
while (: > "/dev/tcp/127.0.0.1/$port") 2>/dev/null; do
  port=$((20000 + RANDOM % 12000))
done

if ! command -v krb5kdc >/dev/null || ! command -v kadmin.local >/dev/null; then
  export DEBIAN_FRONTEND=noninteractive
  apt-get update -q
  apt-get install -y -q krb5-kdc krb5-admin-server
fi

cat > "$dir/krb5.conf" <<CONF
[libdefaults]
    default_realm = $realm
    dns_lookup_kdc = false
    dns_lookup_realm = false
    dns_canonicalize_hostname = false
    rdns = false
[realms]
    $realm = {
        kdc = 127.0.0.1:$port
    }
CONF
cat > "$dir/kdc.conf" <<CONF
[kdcdefaults]
    kdc_listen = 127.0.0.1:$port
    kdc_tcp_listen = 127.0.0.1:$port
[realms]
    $realm = {
        database_name = $dir/principal
        key_stash_file = $dir/stash
    }
[logging]
    kdc = FILE:$dir/kdc.log
CONF
export KRB5_CONFIG="$dir/krb5.conf" KRB5_KDC_PROFILE="$dir/kdc.conf"
kdb5_util create -s -r "$realm" -P "$(head -c 18 /dev/urandom | base64)" >/dev/null
kadmin.local -q "addprinc -pw alice-pw alice" >/dev/null
kadmin.local -q "addprinc -randkey HTTP/127.0.0.1" >/dev/null
kadmin.local -q "ktadd -k $dir/http.keytab HTTP/127.0.0.1" >/dev/null
kadmin.local -q "ktadd -k $dir/alice.keytab -norandkey alice" >/dev/null
krb5kdc -P "$dir/kdc.pid"
