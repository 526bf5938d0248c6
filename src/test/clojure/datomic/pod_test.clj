;; Checks the pod helpers through the maps they return; create-array-pod takes contents, revision,
;; then optional length and etag. The tests show buffer views sharing the array, copies only for
;; partial contents, appends bumping revision, and cluster buffers read from their position.
(ns datomic.pod-test
  (:require [clojure.test :refer [deftest is]]
            [datomic.io :as io]
            [datomic.pod :as pod])
  (:import (java.nio ByteBuffer)))

(deftest array-pod->buffer-writes-through
  (let [p (pod/create-array-pod (byte-array [1 2 3 4]) 1 2)
        buf (pod/array-pod->buffer p)]
    (is (= 2 (.limit buf)))
    (.put buf 0 (byte 9))
    (is (= 9 (first (:contents p))))))

(deftest slurp-bytes-copies-unless-full
  (let [bs (byte-array [1 2 3])]
    (is (= [1 2] (vec (io/slurp-bytes (pod/create-array-pod bs 1 2)))))
    (is (identical? bs (io/slurp-bytes (pod/create-array-pod bs 1))))))

(deftest create-array-pod-arities
  (let [bs (byte-array [1 2 3])]
    ;; Revision 5 alone leaves length at the array's size, 3, and etag nil.
    (is (= [3 nil] ((juxt :length :etag) (pod/create-array-pod bs 5))))
    (is (= 2 (:length (pod/create-array-pod bs 5 2))))
    (is (= "e" (:etag (pod/create-array-pod bs 5 2 "e"))))))

(deftest extend-array-pod-appends
  (let [buf (ByteBuffer/wrap (byte-array [7 8 9]))
        p (pod/extend-array-pod (pod/create-array-pod (byte-array [1 2 0]) 4 2 "e") buf)]
    (is (= [1 2 7 8 9] (vec (io/slurp-bytes p))))
    (is (= [5 "e" 0] [(:revision p) (:etag p) (.position buf)]))
    (is (thrown-with-msg? clojure.lang.ExceptionInfo #":length"
                          ;; A pod map with no :length fails with a message naming that key.
                          (pod/extend-array-pod {:contents (byte-array 0) :revision 1} buf)))))

(deftest cluster-pod->array-pod-reads-buffer
  (let [buf (.position (ByteBuffer/wrap (byte-array [1 2 3])) 1)
        p (pod/cluster-pod->array-pod {:buf buf :rev 3 :etag "e"})]
    (is (= [[2 3] 2 3 "e"] [(vec (:contents p)) (:length p) (:revision p) (:etag p)]))
    (is (nil? (pod/cluster-pod->array-pod nil)))))
