-- Tables of the stand-in database (kd.bos.standin.Db, H2 dialect, names folded to
-- lower case): the tables that the given SQL of the plug-ins reads and writes, with the columns
-- as that SQL names them. Ids are BIGINT, amounts and quantities DECIMAL(23,10) (default 0),
-- times TIMESTAMP, flags CHAR(1) '1'/'0' (BOOLEAN where the SQL binds Java booleans), texts VARCHAR.
-- The bills themselves live in the in-memory store (kd.bos.standin.Store); the tables of entities with a
-- metadata file are made or widened from it (kd.bos.standin.StoreTables) and mirror the stored objects.

-- configuration and parameters -------------------------------------------------------------
CREATE TABLE t_ap_stdconfig (fid BIGINT PRIMARY KEY, fkey VARCHAR(100), fvalue VARCHAR(255), fdesc VARCHAR(500));
CREATE TABLE t_im_invdbparam (fid BIGINT, fkey VARCHAR(100), fvalue VARCHAR(255));
CREATE TABLE t_ar_init (fid BIGINT PRIMARY KEY, forgid BIGINT DEFAULT 0);
CREATE TABLE t_ap_init (fid BIGINT PRIMARY KEY, forgid BIGINT DEFAULT 0);

-- data upgrade tasks -------------------------------------------------------------------------
CREATE TABLE t_arap_upgradeconfig (fid BIGINT PRIMARY KEY, fbillno VARCHAR(50), fbillstatus VARCHAR(10),
    fexecutestatus VARCHAR(20), fplugin VARCHAR(255), fintervaldays INT DEFAULT 0, fbizobj VARCHAR(100),
    fdatestarttime TIMESTAMP, fdateendtime TIMESTAMP, ftraceid VARCHAR(100), fexecutorid BIGINT DEFAULT 0,
    fcreatorid BIGINT DEFAULT 0, fcreatetime TIMESTAMP, fisdefault BOOLEAN DEFAULT FALSE);
CREATE TABLE t_arap_upgradeentry (fid BIGINT, fentryid BIGINT PRIMARY KEY, fseq INT DEFAULT 0,
    fdatastartdate TIMESTAMP, fdataenddate TIMESTAMP, fexecutestatus VARCHAR(20), fisupgradeplugin BOOLEAN DEFAULT FALSE,
    fexecutetimes INT DEFAULT 0, ftaskstartdate TIMESTAMP, ftaskenddate TIMESTAMP, ftraceid VARCHAR(100),
    fexceptioninfo VARCHAR(2000), fexceptioninfo_tag VARCHAR(100000));

-- logs and the capacity board ---------------------------------------------------------------
CREATE TABLE t_ap_oplog (fid BIGINT PRIMARY KEY, fopname VARCHAR(100), foptime TIMESTAMP);
CREATE TABLE t_ap_settlelog (fid BIGINT PRIMARY KEY, fendtime TIMESTAMP);
CREATE TABLE t_ap_settlelogentry (fid BIGINT, fentryid BIGINT, fsettlerecordcount INT DEFAULT 0, fmainentrycount INT DEFAULT 0);
CREATE TABLE t_ar_settlelog (fid BIGINT PRIMARY KEY, fendtime TIMESTAMP);
CREATE TABLE t_ar_settlelogentry (fid BIGINT, fentryid BIGINT, fsettlerecordcount INT DEFAULT 0, fmainentrycount INT DEFAULT 0);
CREATE TABLE t_ap_rpasettlelog (fid BIGINT PRIMARY KEY, fendtime TIMESTAMP, fsettlerecordcount INT DEFAULT 0, fmainentrycount INT DEFAULT 0);
CREATE TABLE t_ar_rpasettlelog (fid BIGINT PRIMARY KEY, fendtime TIMESTAMP, fsettlerecordcount INT DEFAULT 0, fmainentrycount INT DEFAULT 0);

-- business/finance collaboration (voucher sync) -----------------------------------------------
CREATE TABLE t_ap_taskcollaborate (fid BIGINT PRIMARY KEY, fbillid BIGINT, fentitynum VARCHAR(100), frequestid VARCHAR(100),
    fcreatetime TIMESTAMP, feffectivetime BIGINT DEFAULT 0 NOT NULL, fdimlock VARCHAR(255));

-- data locks ----------------------------------------------------------------------------------
CREATE TABLE t_mutex_datalock (fobjectid VARCHAR(100), fentitykey VARCHAR(100), foperationkey VARCHAR(100), fgroupid VARCHAR(100));

-- bill links (BOTP) ---------------------------------------------------------------------------
CREATE TABLE t_botp_billtracker (fid BIGINT PRIMARY KEY, fstableid BIGINT, fsbillid BIGINT, fttableid BIGINT, ftbillid BIGINT,
    fcreatetime TIMESTAMP);
CREATE TABLE t_meta_entityinfo (fid VARCHAR(100), fentitykey VARCHAR(100), ftableid BIGINT);
-- per-entity link tables, named as EntityMetadataCache.getLinkSet names them: <table>_tc (tracker),
-- <table>_wb (write-back snapshot), <entry table>_lk (link rows)
CREATE TABLE t_cas_paymentbill_tc (fid BIGINT PRIMARY KEY, ftbillid BIGINT, fttableid BIGINT, ftid BIGINT, fsbillid BIGINT, fstableid BIGINT, fsid BIGINT);
CREATE TABLE t_cas_paymentbill_wb (fid BIGINT, fsbillid BIGINT, fstableid BIGINT, fsid BIGINT);
CREATE TABLE t_cas_paymentbillentry_lk (fid BIGINT, fpkid BIGINT PRIMARY KEY, fseq INT DEFAULT 0, fstableid BIGINT, fsbillid BIGINT, fsid BIGINT);
CREATE TABLE t_cas_receivingbill_tc (fid BIGINT PRIMARY KEY, ftbillid BIGINT, fttableid BIGINT, ftid BIGINT, fsbillid BIGINT, fstableid BIGINT, fsid BIGINT);
CREATE TABLE t_cas_receivingbill_wb (fid BIGINT, fsbillid BIGINT, fstableid BIGINT, fsid BIGINT);
CREATE TABLE t_cas_receivingbillentry_lk (fid BIGINT, fpkid BIGINT PRIMARY KEY, fseq INT DEFAULT 0, fstableid BIGINT, fsbillid BIGINT, fsid BIGINT);
CREATE TABLE t_ap_paidbill_tc (fid BIGINT PRIMARY KEY, ftbillid BIGINT, fttableid BIGINT, ftid BIGINT, fsbillid BIGINT, fstableid BIGINT, fsid BIGINT);
CREATE TABLE t_ap_paidbill_wb (fid BIGINT, fsbillid BIGINT, fstableid BIGINT, fsid BIGINT);
CREATE TABLE t_ap_paidbillentry_lk (fid BIGINT, fpkid BIGINT PRIMARY KEY, fseq INT DEFAULT 0, fstableid BIGINT, fsbillid BIGINT, fsid BIGINT);
CREATE TABLE t_ar_receivedbill_tc (fid BIGINT PRIMARY KEY, ftbillid BIGINT, fttableid BIGINT, ftid BIGINT, fsbillid BIGINT, fstableid BIGINT, fsid BIGINT);
CREATE TABLE t_ar_receivedbill_wb (fid BIGINT, fsbillid BIGINT, fstableid BIGINT, fsid BIGINT);
CREATE TABLE t_ar_receivedbillentry_lk (fid BIGINT, fpkid BIGINT PRIMARY KEY, fseq INT DEFAULT 0, fstableid BIGINT, fsbillid BIGINT, fsid BIGINT);

-- settlement and verification -------------------------------------------------------------------
CREATE TABLE t_ap_settlerecord (fid BIGINT PRIMARY KEY, fmainbillentity VARCHAR(100), fmainbillid BIGINT, fhadwrittenoff CHAR(1) DEFAULT '0');
CREATE TABLE t_ap_settlerecordentry (fid BIGINT, fentryid BIGINT PRIMARY KEY, fbillentity VARCHAR(100), fbillid BIGINT,
    fhadwrittenoff CHAR(1) DEFAULT '0');
CREATE TABLE t_ap_verifyrecord (fid BIGINT PRIMARY KEY, fwriteofftypeid BIGINT DEFAULT 0);
CREATE TABLE t_ar_verifyrecord (fid BIGINT PRIMARY KEY, fwriteofftypeid BIGINT DEFAULT 0);
CREATE TABLE t_msmod_scheme (fid BIGINT PRIMARY KEY, fnumber VARCHAR(100), fenable CHAR(1) DEFAULT '0');
CREATE TABLE t_msmod_schemeset (fid BIGINT PRIMARY KEY, fnumber VARCHAR(100), fenable CHAR(1) DEFAULT '0');

-- bills (direct updates of some services) --------------------------------------------------------
CREATE TABLE t_ap_finapbill (fid BIGINT PRIMARY KEY, fremark VARCHAR(500));
CREATE TABLE t_ap_finapbilldetailentry (fid BIGINT, fentryid BIGINT PRIMARY KEY, flockedamt DECIMAL(23,10) DEFAULT 0,
    funlockamt DECIMAL(23,10) DEFAULT 0, fmodifierid BIGINT DEFAULT 0, fmodifytime TIMESTAMP);
CREATE TABLE t_ar_finarbillentry (fid BIGINT, fentryid BIGINT PRIMARY KEY, flockedamt DECIMAL(23,10) DEFAULT 0,
    funlockamt DECIMAL(23,10) DEFAULT 0, fmodifierid BIGINT DEFAULT 0, fmodifytime TIMESTAMP,
    fconfirmedqty DECIMAL(23,10) DEFAULT 0, funconfirmqty DECIMAL(23,10) DEFAULT 0, fconfirmedbaseqty DECIMAL(23,10) DEFAULT 0,
    funconfirmbaseqty DECIMAL(23,10) DEFAULT 0, fconfirmedamt DECIMAL(23,10) DEFAULT 0, funconfirmamt DECIMAL(23,10) DEFAULT 0);
CREATE TABLE t_ar_finarplanentry (fid BIGINT, fentryid BIGINT PRIMARY KEY, fplanlockedamt DECIMAL(23,10) DEFAULT 0,
    funplanlockamt DECIMAL(23,10) DEFAULT 0, fmodifierid BIGINT DEFAULT 0, fmodifytime TIMESTAMP);
CREATE TABLE t_ar_revcfmbill (fid BIGINT PRIMARY KEY, fbillsrctype VARCHAR(100));
CREATE TABLE t_ar_revcfmbillentry (fid BIGINT, fentryid BIGINT PRIMARY KEY, frecqty DECIMAL(23,10) DEFAULT 0,
    funrecqty DECIMAL(23,10) DEFAULT 0, frecbaseqty DECIMAL(23,10) DEFAULT 0, funrecbaseqty DECIMAL(23,10) DEFAULT 0,
    frecamt DECIMAL(23,10) DEFAULT 0, funrecamt DECIMAL(23,10) DEFAULT 0);
CREATE TABLE t_ar_busbill (fid BIGINT PRIMARY KEY, funwoffnotaxamt DECIMAL(23,10) DEFAULT 0, funwoffnotaxlocamt DECIMAL(23,10) DEFAULT 0,
    funwofftax DECIMAL(23,10) DEFAULT 0, funwofftaxlocal DECIMAL(23,10) DEFAULT 0, finvoicedamt DECIMAL(23,10) DEFAULT 0,
    funinvoicedamt DECIMAL(23,10) DEFAULT 0, finvoicedlocamt DECIMAL(23,10) DEFAULT 0, funinvoicedlocamt DECIMAL(23,10) DEFAULT 0,
    frelateinvamt DECIMAL(23,10) DEFAULT 0, frelateinvlocamt DECIMAL(23,10) DEFAULT 0, funrelateinvamt DECIMAL(23,10) DEFAULT 0,
    funrelateinvlocamt DECIMAL(23,10) DEFAULT 0);
CREATE TABLE t_ar_busbill_e (fid BIGINT PRIMARY KEY, fwriteoffbusiness CHAR(1) DEFAULT '0');
CREATE TABLE t_ar_busbillentry (fid BIGINT, fentryid BIGINT PRIMARY KEY, funwoffnotaxamt DECIMAL(23,10) DEFAULT 0,
    funwoffnotaxlocamt DECIMAL(23,10) DEFAULT 0, funwofftax DECIMAL(23,10) DEFAULT 0, funwofftaxlocal DECIMAL(23,10) DEFAULT 0,
    finvoicedqty DECIMAL(23,10) DEFAULT 0, funinvoicedqty DECIMAL(23,10) DEFAULT 0, finvoicedamt DECIMAL(23,10) DEFAULT 0,
    funinvoicedamt DECIMAL(23,10) DEFAULT 0, finvoicedlocamt DECIMAL(23,10) DEFAULT 0, funinvoicedlocamt DECIMAL(23,10) DEFAULT 0,
    fiswriteoff CHAR(1) DEFAULT '0', funwoffqty DECIMAL(23,10) DEFAULT 0);
CREATE TABLE t_ar_busbillentry_e (fid BIGINT, fentryid BIGINT PRIMARY KEY, finvoicednotaxamt DECIMAL(23,10) DEFAULT 0,
    funinvnotaxamt DECIMAL(23,10) DEFAULT 0, finvnotaxlocalamt DECIMAL(23,10) DEFAULT 0, funinvnotaxlocalamt DECIMAL(23,10) DEFAULT 0,
    frelateinvqty DECIMAL(23,10) DEFAULT 0, funrelateinvqty DECIMAL(23,10) DEFAULT 0, frelateinvamt DECIMAL(23,10) DEFAULT 0,
    funrelateinvamt DECIMAL(23,10) DEFAULT 0, frelateinvlocamt DECIMAL(23,10) DEFAULT 0, funrelateinvlocamt DECIMAL(23,10) DEFAULT 0,
    fconfirmedqty DECIMAL(23,10) DEFAULT 0, funconfirmqty DECIMAL(23,10) DEFAULT 0);
CREATE TABLE t_ap_busbill (fid BIGINT PRIMARY KEY, funwoffnotaxamt DECIMAL(23,10) DEFAULT 0, funwoffnotaxlocamt DECIMAL(23,10) DEFAULT 0,
    funwofftax DECIMAL(23,10) DEFAULT 0, funwofftaxlocal DECIMAL(23,10) DEFAULT 0, finvoicedamt DECIMAL(23,10) DEFAULT 0,
    funinvoicedamt DECIMAL(23,10) DEFAULT 0, finvoicedlocamt DECIMAL(23,10) DEFAULT 0, funinvoicedlocamt DECIMAL(23,10) DEFAULT 0);
CREATE TABLE t_ap_busbill_e (fid BIGINT PRIMARY KEY, fwriteoffbusiness CHAR(1) DEFAULT '0');
CREATE TABLE t_ap_busbillentry (fid BIGINT, fentryid BIGINT PRIMARY KEY, funwoffnotaxamt DECIMAL(23,10) DEFAULT 0,
    funwoffnotaxlocamt DECIMAL(23,10) DEFAULT 0, funwofftax DECIMAL(23,10) DEFAULT 0, funwofftaxlocal DECIMAL(23,10) DEFAULT 0,
    finvoicedqty DECIMAL(23,10) DEFAULT 0, funinvoicedqty DECIMAL(23,10) DEFAULT 0, finvoicedamt DECIMAL(23,10) DEFAULT 0,
    funinvoicedamt DECIMAL(23,10) DEFAULT 0, finvoicedlocamt DECIMAL(23,10) DEFAULT 0, funinvoicedlocamt DECIMAL(23,10) DEFAULT 0,
    fiswriteoff CHAR(1) DEFAULT '0', funwoffqty DECIMAL(23,10) DEFAULT 0);
CREATE TABLE t_ap_busbillentry_e (fid BIGINT, fentryid BIGINT PRIMARY KEY, finvoicednotaxamt DECIMAL(23,10) DEFAULT 0,
    funinvnotaxamt DECIMAL(23,10) DEFAULT 0, finvnotaxlocalamt DECIMAL(23,10) DEFAULT 0, funinvnotaxlocalamt DECIMAL(23,10) DEFAULT 0);
CREATE TABLE t_cas_paymentbill (fid BIGINT PRIMARY KEY, fpaymenttypeid BIGINT DEFAULT 0);
CREATE TABLE t_cas_paymentbillentry (fid BIGINT, fentryid BIGINT PRIMARY KEY, fsettledamount DECIMAL(23,10) DEFAULT 0,
    funsettledamount DECIMAL(23,10) DEFAULT 0, flockamount DECIMAL(23,10) DEFAULT 0, funlockamount DECIMAL(23,10) DEFAULT 0);
CREATE TABLE t_cas_paymentbilltype (fid BIGINT PRIMARY KEY, fbiztype VARCHAR(50));
CREATE TABLE t_ap_paidbill (fid BIGINT PRIMARY KEY, fpaymenttypeid BIGINT DEFAULT 0);
CREATE TABLE t_ap_paidbillentry (fid BIGINT, fentryid BIGINT PRIMARY KEY, fsettledamount DECIMAL(23,10) DEFAULT 0,
    funsettleamount DECIMAL(23,10) DEFAULT 0, fmodifierid BIGINT DEFAULT 0, fmodifytime TIMESTAMP);
CREATE TABLE t_cas_receivingbill (fid BIGINT PRIMARY KEY, freceivingtypeid BIGINT DEFAULT 0);
CREATE TABLE t_cas_receivingbilltype (fid BIGINT PRIMARY KEY, fbiztype VARCHAR(50));
CREATE TABLE t_ar_receivedbill (fid BIGINT PRIMARY KEY, frectypeid BIGINT DEFAULT 0);
CREATE TABLE t_ap_invoice (fid BIGINT PRIMARY KEY, fisreffin CHAR(1) DEFAULT '0');
CREATE TABLE t_ap_invoice_e (fid BIGINT PRIMARY KEY, freceivedate TIMESTAMP);

-- journals and balances --------------------------------------------------------------------------
CREATE TABLE t_ap_journal (fid BIGINT PRIMARY KEY, forgid BIGINT DEFAULT 0, fcurrencyid BIGINT DEFAULT 0, fbizdate TIMESTAMP,
    fbizdescription VARCHAR(500));
CREATE TABLE t_ar_journal (fid BIGINT PRIMARY KEY, forgid BIGINT DEFAULT 0, fcurrencyid BIGINT DEFAULT 0, fbizdate TIMESTAMP,
    fbizdescription VARCHAR(500));
CREATE TABLE t_ap_newbalance (fid BIGINT PRIMARY KEY, forgid BIGINT DEFAULT 0, fcurrencyid BIGINT DEFAULT 0, fstopdate TIMESTAMP);
CREATE TABLE t_ar_balance (fid BIGINT PRIMARY KEY, forgid BIGINT DEFAULT 0, fcurrencyid BIGINT DEFAULT 0, fstopdate TIMESTAMP);

-- base data -------------------------------------------------------------------------------------
CREATE TABLE t_bd_customer (fid BIGINT PRIMARY KEY, fmasterid BIGINT DEFAULT 0, fbizpartnerid BIGINT DEFAULT 0);
CREATE TABLE t_bd_supplier (fid BIGINT PRIMARY KEY, fmasterid BIGINT DEFAULT 0, fbizpartnerid BIGINT DEFAULT 0);
CREATE TABLE t_bd_customer_u (fdataid BIGINT, fcreateorgid BIGINT, fuseorgid BIGINT);
CREATE TABLE t_bd_supplier_u (fdataid BIGINT, fcreateorgid BIGINT, fuseorgid BIGINT);
CREATE TABLE t_bas_assistantdata (fid VARCHAR(50) PRIMARY KEY, fcreateorgid BIGINT DEFAULT 0);

-- org reset (ArApResetOrgIdEventHelper) -------------------------------------------------------------
CREATE TABLE t_ar_payproperty (fid BIGINT PRIMARY KEY, fcreateorgid BIGINT DEFAULT 0, forgid BIGINT DEFAULT 0);
CREATE TABLE t_ap_payproperty (fid BIGINT PRIMARY KEY, fcreateorgid BIGINT DEFAULT 0, forgid BIGINT DEFAULT 0);
CREATE TABLE t_ar_accrualaging (fid BIGINT PRIMARY KEY, fcreateorgid BIGINT DEFAULT 0, forgid BIGINT DEFAULT 0);
CREATE TABLE t_ap_accrualaging (fid BIGINT PRIMARY KEY, fcreateorgid BIGINT DEFAULT 0, forgid BIGINT DEFAULT 0);
CREATE TABLE t_ar_baddebtaccrualplan (fid BIGINT PRIMARY KEY, fcreateorgid BIGINT DEFAULT 0, forgid BIGINT DEFAULT 0);
CREATE TABLE t_ar_rpaschemeorgentry (fid BIGINT, fentryid BIGINT PRIMARY KEY, forgid BIGINT DEFAULT 0);
CREATE TABLE t_ai_recdatarule (fid BIGINT PRIMARY KEY, fcreateorgid BIGINT DEFAULT 0, forgid BIGINT DEFAULT 0, fuseorg BIGINT DEFAULT 0);
CREATE TABLE t_fcm_checkitem (fid BIGINT PRIMARY KEY, fcreateorgid BIGINT DEFAULT 0, forgid BIGINT DEFAULT 0);
CREATE TABLE t_ap_healthchecks (fid BIGINT PRIMARY KEY, forgid BIGINT DEFAULT 0);
CREATE TABLE t_svc_printmeta (fid VARCHAR(50) PRIMARY KEY, forgid BIGINT DEFAULT 0);
CREATE TABLE t_sch_job (fid VARCHAR(50) PRIMARY KEY, frunbyorgid BIGINT DEFAULT 0);
CREATE TABLE t_wf_model (fid VARCHAR(50) PRIMARY KEY, forgunitid VARCHAR(50));
CREATE TABLE t_wf_gebytearray (fid BIGINT PRIMARY KEY, fcontent VARCHAR(1000000));

-- metadata and permissions (the operation-log export of the test tools) -----------------------------
CREATE TABLE t_meta_entitydesign (fid VARCHAR(50) PRIMARY KEY, fbizappid VARCHAR(50), fnumber VARCHAR(100), fdata VARCHAR(1000000),
    fenabled CHAR(1) DEFAULT '1');
CREATE TABLE t_meta_entitydesign_l (fid VARCHAR(50), flocaleid VARCHAR(20), fname VARCHAR(255));
CREATE TABLE t_meta_bizapp (fid VARCHAR(50) PRIMARY KEY, fnumber VARCHAR(100));
CREATE TABLE t_meta_bizapp_l (fid VARCHAR(50), flocaleid VARCHAR(20), fname VARCHAR(255));
CREATE TABLE t_perm_permitem (fid VARCHAR(50) PRIMARY KEY);
CREATE TABLE t_perm_permitem_l (fid VARCHAR(50), flocaleid VARCHAR(20), fname VARCHAR(255));
