;; Holds bytes as ArrayPod records with a byte array, a length, a revision and an optional etag;
;; only the first length bytes count as data. A pod can be read as a ByteBuffer view or as copied
;; bytes, grown by appending a buffer (which increments the revision), or built from a map holding
;; :buf, :rev and :etag.
(ns datomic.pod
  (:require [datomic.io :as io]
            [datomic.common :as common])
  (:import (java.nio ByteBuffer)))

;; pod ArrayPod means an Object with a byte-array, an int length,
;; and a long revision [, and optional etag].

(defn array-pod->buffer
  [pod]
  ;; The buffer wraps the pod's own array, so writes through it change the pod, and the buffer's
  ;; limit stops at length.
  (ByteBuffer/wrap ^bytes (:contents pod) 0 (int (:length pod))))

(defrecord ArrayPod [^bytes contents ^int length ^long revision ^String etag]
  io/ByteSource
  (slurp-bytes [this]
    (cond
      ;; When length fills the array, the array itself is returned uncopied and is shared with the
      ;; pod.
      (== length (count contents)) contents
      :else (let [result (byte-array length)]
                (System/arraycopy contents 0 result 0 length)
                result))))

(defn create-array-pod
  ([contents revision]
   (create-array-pod contents revision (count contents)))
  ([contents revision length]
   (create-array-pod contents revision length nil))
  ([contents revision length etag]
   (ArrayPod. contents length revision etag)))

(defn extend-array-pod [pod ^ByteBuffer buf]
  ;; Reading from a duplicate leaves the caller's buffer position untouched.
  (let [^ByteBuffer source (.duplicate buf)
        new-length (+ (common/getx pod :length) (.remaining source))
        ^bytes new-contents (io/expand-byte-array (:contents pod) (:length pod) new-length)]
    ;; Appends after the old data, so a length of 4 plus 3 remaining bytes gives 7.
    (.get source new-contents (int (:length pod)) (.remaining source))
    (create-array-pod
      new-contents
      (inc (:revision pod))
      new-length
      (:etag pod))))

(defn cluster-pod->array-pod
  [pod]
  ;; A nil pod yields nil.
  (when pod
    (create-array-pod
      (io/slurp-bytes (:buf pod))
      (:rev pod)
      (.remaining ^ByteBuffer (:buf pod))
      (:etag pod))))
