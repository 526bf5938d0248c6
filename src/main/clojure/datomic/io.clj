(ns datomic.io
  (:import (java.nio ByteBuffer)))

(defprotocol ByteSource
  (slurp-bytes [x]))

(extend-protocol ByteSource
  ByteBuffer
  (slurp-bytes [buf]
    ;; Reads a duplicate, so the caller's position stays where it was.
    (let [result (byte-array (.remaining buf))]
      (.get (.duplicate buf) result)
      result)))

(defn expand-byte-array [^bytes old-array old-length new-length]
  (let [result (byte-array new-length)]
    (System/arraycopy old-array 0 result 0 (int old-length))
    result))
