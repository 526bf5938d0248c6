;; Strict map lookup: contains? tells absent keys from nil values, throwing ex-info.
(ns datomic.common)

(defn getx [m k]
  (if (contains? m k)
    (get m k)
    (throw (ex-info (str "Missing key " k) {:key k}))))
