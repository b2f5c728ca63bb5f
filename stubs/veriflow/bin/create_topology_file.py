#!/usr/bin/env python3
# Stand-in for the outside layout script that TopologyLayoutProgram runs with python3 (setting
# topology.layout.script.path: this file). It reads the topology the program wrote (--topo: its
# "devices" with "id", "type" and "name", its "edges" and "regions") and writes the coordinates of
# the devices (--out) as a JSON object of device id to {"x", "y"}: the devices on a square grid, in
# the order given, 100 apart; it does no layout by edges or regions.
import argparse
import json
import math

parser = argparse.ArgumentParser()
parser.add_argument("--topo", required=True)
parser.add_argument("--cid", required=True)
parser.add_argument("--out", required=True)
args = parser.parse_args()

with open(args.topo) as f:
    devices = json.load(f).get("devices", [])
columns = max(1, math.ceil(math.sqrt(len(devices))))
coordinates = {device["id"]: {"x": (i % columns) * 100, "y": (i // columns) * 100}
               for i, device in enumerate(devices)}
with open(args.out, "w") as f:
    json.dump(coordinates, f)
print("laid out %d devices of customer %s" % (len(coordinates), args.cid))
