-- Receipt store of WctpDatabaseOps. Columns in the order insertReceipt fills them.
-- notification: 4 when stored, then 1 QUEUED, 2 DELIVERED, 3 READ.
CREATE TABLE IF NOT EXISTS receipts_mst (
    track_no         VARCHAR(255) NOT NULL PRIMARY KEY,
    message_id       VARCHAR(255) NOT NULL,
    sender_id        VARCHAR(255),
    notification     INTEGER NOT NULL,
    recipient_id     VARCHAR(255),
    submit_timestamp VARCHAR(64)
);
