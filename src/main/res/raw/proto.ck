# proto.ck: chart prototypes; none
