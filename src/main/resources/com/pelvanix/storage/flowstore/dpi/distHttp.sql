-- The HTTP table the DPI store program's rows (HttpRow) go to through CHBatchInserter, in the
-- column order HttpRow.writeTo writes them (RowBinary). Model keys are in text form, '' when not
-- found; ts is epoch ms.
CREATE TABLE IF NOT EXISTS distHttp
(
    cid                Int32,
    ts                 Int64,
    srcIp              String,
    dstIp              String,
    port               Int32,
    host               String,
    path               String,
    method             String,
    srcLookupDomain    String,
    dstLookupDomain    String,
    srcIpEntity        String,
    dstIpEntity        String,
    srcNic             String,
    dstNic             String,
    srcVm              String,
    srcVmName          String,
    dstVm              String,
    dstVmName          String,
    srcL2Network       String,
    srcL2NetworkName   String,
    dstL2Network       String,
    dstL2NetworkName   String,
    srcSubnet          String,
    srcSubnetName      String,
    dstSubnet          String,
    dstSubnetName      String,
    trafficType        String,
    shared             UInt8,
    portDisplay        String,
    responseLength     Int64,
    requestLength      Int64,
    rtt                Int64,
    count              Int32,
    status             Array(Int32),
    referrer           Array(String),
    userAgent          Array(String)
)
ENGINE = MergeTree
ORDER BY (cid, ts);
