#!/usr/bin/env bash
# Starts the feedback server's stand-in (XsServer.java) inside a network namespace of its own,
# joined to this machine by a veth pair whose private addresses exist only here, waits until its
# port answers, and prints the address that the page's feedback host field takes. A leftover from
# an earlier run is replaced. Needs root and iproute2.
# Usage: start.sh [RECEIVED_FILE]   (the file that each request's body is appended to)
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
received=$(realpath -m "${1:-$here/received.jsonl}")
ns=xs-server
host_ip=10.213.57.1 server_ip=10.213.57.2

if ip netns list | grep -qw "$ns"; then
    ip netns pids "$ns" | xargs -r kill
    ip netns del "$ns"
fi
ip link del xs-host 2>/dev/null || true
ip netns add "$ns"
ip link add xs-host type veth peer name xs-peer
ip link set xs-peer netns "$ns"
ip addr add "$host_ip/30" dev xs-host
ip link set xs-host up
ip -n "$ns" link set lo up
ip -n "$ns" addr add "$server_ip/30" dev xs-peer
ip -n "$ns" link set xs-peer up

mkdir -p "$(dirname "$received")"
log="$received.log"
ip netns exec "$ns" setsid java "$here/XsServer.java" "$server_ip" "$received" \
    "$here/xs-server.p12" > "$log" 2>&1 < /dev/null &
for _ in $(seq 120); do
    if ip netns exec "$ns" ss -Hltn "sport = :38761" | grep -q .; then
        echo "$server_ip"
        exit 0
    fi
    sleep 0.5
done
echo "the feedback stand-in did not start; see $log" >&2
exit 1
