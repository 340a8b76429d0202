#!/usr/bin/env python3
"""Writes res/values/public.xml and ids.xml into OUT, so that aapt gives every resource that
RES defines the id that the first commit's R.java gives it.  Usage: public_ids.py R.java RES OUT"""
import os, re, sys
import xml.etree.ElementTree as ET

r_java, res, out = sys.argv[1:4]

ids = {}                                  # (type, name) -> id, from R.java
kind = None
for line in open(r_java, encoding="utf-8"):
    m = re.search(r"public static final class (\w+)", line)
    if m:
        kind = m.group(1)
        continue
    m = re.search(r"public static final int (\w+) = (\d+);", line)
    if m and kind != "styleable":
        ids[(kind, m.group(1))] = int(m.group(2))

defined = set()                           # (type, name) that RES defines
VALUE_TAGS = {"string": "string", "color": "color", "dimen": "dimen", "style": "style",
              "bool": "bool", "integer": "integer", "array": "array", "string-array": "array",
              "integer-array": "array", "attr": "attr", "drawable": "drawable"}
for folder in sorted(os.listdir(res)):
    kind = folder.split("-")[0]
    for file in sorted(os.listdir(os.path.join(res, folder))):
        if kind != "values":
            defined.add((kind, file.split(".")[0]))
            continue
        for el in ET.parse(os.path.join(res, folder, file)).getroot().iter():
            name = el.get("name")
            if name is None or el.tag == "enum" or el.tag == "flag":
                continue
            tag = el.get("type") if el.tag == "item" else VALUE_TAGS.get(el.tag)
            if tag:
                defined.add((tag, name.replace(".", "_")))

os.makedirs(os.path.join(out, "values"), exist_ok=True)
with open(os.path.join(out, "values", "ids.xml"), "w", encoding="utf-8") as f:
    f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
    for kind, name in sorted(ids):
        if kind == "id":
            f.write('    <item type="id" name="%s"/>\n' % name)
            defined.add((kind, name))
    f.write("</resources>\n")

names = {}                                # (type, R name) -> resource name as written
for folder in sorted(os.listdir(res)):
    if folder.startswith("values"):
        for file in sorted(os.listdir(os.path.join(res, folder))):
            for el in ET.parse(os.path.join(res, folder, file)).getroot().iter("style"):
                names[("style", el.get("name").replace(".", "_"))] = el.get("name")

with open(os.path.join(out, "values", "public.xml"), "w", encoding="utf-8") as f:
    f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
    for key in sorted(defined):
        if key not in ids:
            sys.exit("%s/%s is not in R.java" % key)
        f.write('    <public type="%s" name="%s" id="0x%08x"/>\n'
                % (key[0], names.get(key, key[1]), ids[key]))
    f.write("</resources>\n")
