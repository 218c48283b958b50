#!/usr/bin/env python3
"""Writes src/main/assets/face_recognition_sface_2021dec.onnx, the project's stand-in descriptor model.

It takes the same input and gives the same output as the recognition model the app ships with
(float [1,3,112,112] -> float [1,128]) but holds no trained weights: it keeps the inner 64x64 of the
aligned sample (the face, without the background at its edges), averages it down to 3x8x8, subtracts
the sample's mean so that brightness does not count, and projects the 192 values onto 128 through a
fixed pseudo-random +-1 matrix (seed 2021). The same content gives the same descriptor; different
content gives nearly orthogonal ones. Standard library only: the ONNX ModelProto is encoded by hand
(protobuf wire format, IR version 8, opset 13).

    python3 tools/descriptor-model.py
"""
import random
import struct
from pathlib import Path

OUT = Path(__file__).resolve().parent.parent / "src/main/assets/face_recognition_sface_2021dec.onnx"
FLOAT, INT64 = 1, 7  # TensorProto data types
AT_INT, AT_INTS = 2, 7  # AttributeProto types


def varint(value):
    out = bytearray()
    value &= (1 << 64) - 1
    while True:
        byte = value & 0x7F
        value >>= 7
        if value:
            out.append(byte | 0x80)
        else:
            out.append(byte)
            return bytes(out)


def key(field, wire):
    return varint(field << 3 | wire)


def num(field, value):
    return key(field, 0) + varint(value)


def blob(field, data):
    if isinstance(data, str):
        data = data.encode()
    return key(field, 2) + varint(len(data)) + data


def tensor(name, dims, data_type, values):
    fmt = "<%d%s" % (len(values), "f" if data_type == FLOAT else "q")
    return b"".join(num(1, d) for d in dims) + num(2, data_type) + blob(8, name) + blob(9, struct.pack(fmt, *values))


def attribute(name, value):
    if isinstance(value, list):
        return blob(1, name) + num(20, AT_INTS) + b"".join(num(8, v) for v in value)
    return blob(1, name) + num(20, AT_INT) + num(3, value)


def node(op, inputs, outputs, **attributes):
    return (b"".join(blob(1, i) for i in inputs) + b"".join(blob(2, o) for o in outputs)
            + blob(3, outputs[0]) + blob(4, op) + b"".join(blob(5, attribute(k, v)) for k, v in attributes.items()))


def value_info(name, dims):
    shape = b"".join(blob(1, num(1, d)) for d in dims)
    return blob(1, name) + blob(2, blob(1, num(1, FLOAT) + blob(2, shape)))


def main():
    rng = random.Random(2021)
    weights = [float(rng.choice((-1, 1))) for _ in range(192 * 128)]
    graph = b"".join([
        blob(1, node("Slice", ["input", "starts", "ends", "axes"], ["inner"])),
        blob(1, node("AveragePool", ["inner"], ["pooled"], kernel_shape=[8, 8], strides=[8, 8])),
        blob(1, node("Flatten", ["pooled"], ["flat"], axis=1)),
        blob(1, node("ReduceMean", ["flat"], ["mean"], axes=[1], keepdims=1)),
        blob(1, node("Sub", ["flat", "mean"], ["centred"])),
        blob(1, node("MatMul", ["centred", "projection"], ["output"])),
        blob(2, "descriptor_stand_in"),
        blob(5, tensor("starts", [2], INT64, [24, 24])),
        blob(5, tensor("ends", [2], INT64, [88, 88])),
        blob(5, tensor("axes", [2], INT64, [2, 3])),
        blob(5, tensor("projection", [192, 128], FLOAT, weights)),
        blob(11, value_info("input", [1, 3, 112, 112])),
        blob(12, value_info("output", [1, 128])),
    ])
    model = num(1, 8) + blob(2, "descriptor-model.py") + blob(7, graph) + blob(8, blob(1, "") + num(2, 13))
    OUT.parent.mkdir(parents=True, exist_ok=True)
    OUT.write_bytes(model)
    print(OUT, len(model), "bytes")


if __name__ == "__main__":
    main()
