/*
 * Decides whether a package name may be treated as allowed, checking in turn a name pattern, a
 * fixed list of package names and records kept in a local database. After construction loads the
 * stored records, start schedules a daily fetch of a plain-text list from a server, and the
 * fetched names set or clear a server flag on each record. A second path looks up the store
 * category of each installed non-system app on Google Play and sets a Google flag on its record.
 * Both paths change the shared record list only while holding the instance lock, and flush then
 * writes each changed record back through the DAO. shutdown stops the worker pool, and start may
 * then be called again.
 */
package me.getscreen.agent.protector;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import me.getscreen.agent.GetscreenJNI;

import org.jsoup.HttpStatusException;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class ProtectorManager
{
    /**
     * Preference key for the on/off switch. setEnabled writes it and isEnabled reads it, and an
     * absent key counts as on.
     */
    public static final String PREFS_KEY_SETTINGS_PROTECTOR = "settings_protector";
    /**
     * Preference key holding the wall-clock time, in milliseconds, at which the last server
     * download was allowed to begin. It is kept across restarts, so the one-day throttle survives
     * the process being recreated.
     */
    public static final String PREFS_KEY_SETTINGS_PROTECTOR_LAST_TIME = "settings_protector_last_time";

    private static final String TAG = "Protector";
    /**
     * Package names that are never allowed, whatever the server or database says. isBuiltin
     * matches them case-insensitively, and isAllowed checks them before the stored records. Lines
     * from the server list that match an entry here are skipped rather than stored. A name listed
     * twice changes nothing, because matching stops at the first hit.
     */
    private static final List<String> mBuiltinList =
            Arrays.asList(
                    "com.revolut.revolut"
                    ,"com.revolut.business"
                    ,"com.transferwise.android"
                    ,"com.bunq.android"
                    ,"de.number26.android"
                    ,"com.monese.monese.live"
                    ,"com.paypal.android.p2pmobile"
                    ,"com.venmo"
                    ,"com.moneybookers.skrillpayments"
                    ,"com.squareup.cash"
                    ,"com.moneybookers.skrillpayments.neteller"
                    ,"com.selflender.thor"
                    ,"com.paysend.app"
                    ,"com.azimo.first.work"
                    ,"com.worldremit.android"
                    ,"com.transfergo.android"
                    ,"au.com.ozforex"
                    ,"com.xoom.android.app"
                    ,"com.gpshopper.moneygram"
                    ,"ru.vtb24.mobilebanking.android"
                    ,"ru.nspk.sbpay"
                    ,"logo.com.mbanking"
                    ,"ru.sovcomcard.halva.v1"
                    ,"ru.gazprombank.android.mobilebank.app"
                    ,"ru.alfabank.mobile.android"
                    ,"com.openbank"
                    ,"com.idamob.tinkoff.android"
                    ,"ru.vtb.smb"
                    ,"ru.letobank.Prometheus"
                    ,"ru.yoo.money"
                    ,"ru.sberbank_sbbol"
                    ,"ru.mts.money"
                    ,"ru.zhuck.webapp"
                    ,"ru.rshb.dbo"
                    ,"ru.homecredit.mycredit"
                    ,"ru.alfadirect.app"
                    ,"ru.sberbank.sberkids"
                    ,"ru.psbank.msb.dev.psb_appstore"
                    ,"ru.sber.investor"
                    ,"ru.sberbank.investor"
                    ,"ru.tinkoff.investing"
                    ,"ru.rosbank.android.beta"
                    ,"ru.alfabank.oavdo.amc"
                    ,"com.bifit.rncbbeta"
                    ,"com.openbank.msb"
                    ,"cz.bsc.rc"
                    ,"cb.ibank"
                    ,"ru.openbroker.app"
                    ,"com.smp.android"
                    ,"ru.tinkoff.sme"
                    ,"ru.rshb.dboul"
                    ,"ru.mkb.mobile"
                    ,"ru.alfacapital.lk"
                    ,"com.zaimnakarty.kreditblesk"
                    ,"ru.psbank.msb.softpos"
                    ,"kit.invest.mapp"
                    ,"ru.bankuralsib.mb.android"
                    ,"com.bssys.novikomretail"
                    ,"ru.akbars.mobile"
                    ,"ru.uralsib.business"
                    ,"ru.simpls.brs2.mobbank"
                    ,"com.banksoyuz.artsofte"
                    ,"ru.bspb.b2b"
                    ,"ru.netfinbank.zerozaym"
                    ,"com.intervale.sendme"
                    ,"com.smartmoney.loansru"
                    ,"ru.lifepay.pos.vtb"
                    ,"ru.centrofinans.pts"
                    ,"com.javster.simplecryptowallet"
                    ,"ru.yoo.business"
                    ,"ru.olabank.fmobile"
                    ,"ru.sberbankmobile"
                    ,"ru.tsk.ftc.bender.qpay"
                    ,"ru.polyphone.polyphone.megafon"
                    ,"ru.mw"
                    ,"ru.rshb.dbo"
                    ,"ru.cardsmobile.mw3"
                    ,"ru.mkb.mobile"
                    ,"com.fynativemobile.pu"
                    ,"ru.ftc.faktura.nskbl"
                    ,"ru.nspk.mir.loyalty"
                    ,"ru.rtlabs.mobile.ebs.gosuslugi.android"
                    ,"com.yandex.bank"
                    ,"ru.ozon.fintech.finance"
                    ,"ru.bspb"
                    ,"ru.sberbank.spasibo"
                    ,"ru.fns.lkfl"
                    ,"ru.vtb.invest"
                    ,"ru.nspk.mirpay"
                    ,"ru.mts.bank"
                    ,"com.ltech.unistream"
                    ,"ru.ftc.faktura.sdm"
                    ,"com.openwaygroup.ic.panda.poidem"
                    ,"ru.rosbank.pro.android"
                    ,"com.idamobile.android.LockoBank"
                    ,"ru.broker.my"
                    ,"com.isimplelab.ibank.solidarnost"
                    ,"ru.zenitonline.android"
                    ,"com.bank.domrf.v2"
                    ,"com.finolab.creditter"
                    ,"com.ekapusta.mobile"
                    ,"ru.skbbank.ib"
                    ,"ru.svobodacard.svoboda"
                    ,"ru.raiffeisen.capitalapp"
                    ,"ru.tfinance.signature"
                    ,"ru.diftechsvc"
                    ,"ru.gazprompay.android"
                    ,"ru.moneyman"
                    ,"ru.psbank.invest"
                    ,"com.isimplelab.ionic.metal.fl"
                    ,"ru.vtb.corporate.android.main_application"
                    ,"com.isimplelab.ionic.atbnew.prod"
                    ,"ru.vtb.npf"
                    ,"ru.sovcombank.investor"
                    ,"ru.primbank.primorie"
                    ,"ru.ubrr.corporate"
                    ,"com.bssys.mbcphone.akbars"
                    ,"ru.gazprombank.invest"
                    ,"ru.dc"
                    ,"com.dozarplati.android.rustore"
                    ,"ru.migcredit.migcredit2"
                    ,"ru.mtsbank.dbosme"
                    ,"com.idamobile.android.crediteuropa"
                    ,"ru.finam.android"
                    ,"ru.briginvest.sense"
                    ,"com.bssys.roscapretail"
                    ,"com.xmnpf"
                    ,"ru.qiwi.contact"
                    ,"ru.netfinbank.zerozaym"
                    ,"com.intervale.absolutbank.p2p"
                    ,"ru.viva.mobile"
                    ,"com.zaymigo.zaymigo"
                    ,"ru.nadodeneg.mobile"
                    ,"com.oneclickmoney.ocm"
                    ,"ru.bistrodengi.app"
                    ,"ru.ozon.fintech.sme"
                    ,"ru.centrinvest.mobilebanking2018"
                    ,"rshb.broker.mapp"
                    ,"com.webmoney.my"
                    ,"com.isimplelab.ibank.kubankredit"
                    ,"com.lockobank.lockobusiness"
                    ,"com.bifit.mobile.private.dvbank"
                    ,"ru.finterra"
                    ,"ru.carmoney.client"
                    ,"com.microloan.android"
                    ,"ru.skblab.skbbank"
                    ,"ru.bank_hlynov.xbank"
                    ,"ru.ideast.srochnodengi"
                    ,"ru.sngb.dbo.client.android"
                    ,"ru.credit7.mobile"
                    ,"com.paysett.app"
                    ,"com.example.alfakredit"
                    ,"com.isimplelab.ibank.chelind"
                    ,"ru.ftc.faktura.jur.nskbl"
                    ,"ru.rb.invest"
                    ,"com.credituralbank.CUBmobilenew"
                    ,"app.dozarplati.webzaim"
                    ,"com.bifit.dvbank"
                    ,"ru.koshelek"
                    ,"com.harnak.microloanlite"
                    ,"com.earnmoney.hm"
                    ,"com.bssys.mbcphone.ubrir"
                    ,"com.smsfinance"
                    ,"ru.mkbb.mobile"
                    ,"com.minlabhome.denygizaim"
                    ,"ru.xpage.mobile.fianit"
                    ,"ru.migrantcredit.app"
                    ,"com.bifit.mobile.citizen.moskb"
                    ,"com.zaym.microcredit"
                    ,"com.zaim24.app"
                    ,"com.vsemfo.nakarty"
                    ,"rosdengi.zaimy.vsem"
                    ,"com.cfm.diamonds"
                    ,"ru.zaimytut"
                    ,"ru.netfinbank.application"
                    ,"org.bitcoinox.bitcoinoxwallet"
                    ,"ru.webview.krediska"
                    ,"com.harnak.microloancalculator"
                    ,"com.harnak.banks"
                    ,"com.bssys.mbcphone.rsbank"
                    ,"ru.gazprombank.broker"
                    ,"com.elephant.otherapp"
                    ,"money.management.master"
                    ,"ru.akbars.akbf"
                    ,"vc.bnki.old"
                    ,"com.salampay.android"
                    ,"com.isimplelab.ionic.round.prod"
                    ,"com.bifit.mobile.solid"
                    ,"com.lions.credit.app"
                    ,"com.foresko.CalculatorLite"
                    ,"ru.financemart.FinanceMarketAndroid"
                    ,"financial.freedom.essentials"
                    ,"rf.mrkzm.app"
                    ,"com.kwikpay.transfers"
                    ,"ru.microloans.online"
                    ,"com.loan.onmy.bankcard"
                    ,"ru.kompaskreditov.app"
                    ,"com.bifit.mobile.ubrr"
                    ,"com.income.methods"
                    ,"ru.credit.online.cards.mfo"
                    ,"ru.elt.ubsmobile"
                    ,"com.sfera.zaymbotapp"
                    ,"ru.sfera.zaymbot"
                    ,"ru.finapp.appzaymbot"
                    ,"com.bssys.gutaretail"
                    ,"com.app_yabankir.ru"
                    ,"com.cosmo.credit"
                    ,"com.fsoft.lc_lk"
                    ,"ru.lockobank.lockopay"
                    ,"ru.sravnizaim"
                    ,"ru.ftc.faktura.tpsb"
                    ,"com.bifit.mobile.citizen.kbnk"
                    ,"com.inbank.mobilebank"
                    ,"com.nalichnie.segodny.asevry"
                    ,"com.sravni_kredity.ru"
                    ,"mikrozaim.rf"
                    ,"com.cheephot.loancalculator"
                    ,"com.intervale.solidbank.p2p"
                    ,"rustore.zaem.podnol.vnuzhniy"
                    ,"com.intervale.mobilebank.mastercard"
                    ,"com.mobile.quantum"
                    ,"ru.alor.ma"
                    ,"ru.sinara_finance.invest"
                    ,"com.smdevisiors.fastchange"
                    ,"ru.olabank.fmobile"
                    ,"com.bifit.nrb"
                    ,"com.rig.korund"
                    ,"com.bifit.mobile.citizen.mbb"
                    ,"com.bifit.mobile.tpsb"
                    ,"com.bifit.mobile.corporate.kremlinbank"
                    ,"sngb.invest.mapp"
                    ,"com.bssys.RosCap"
                    ,"veles.invest.mapp"
                    ,"ru.kubankredit.business"
                    ,"com.intervale.sevnb.p2p"
                    ,"com.payway.app"
                    ,"ru.rostel"
                    ,"ru.gosuslugi.goskey"
                    ,"com.infonow.bofa"
                    ,"com.wf.wellsfargomobile"
                    ,"com.konylabs.capitalone"
                    ,"com.usbank.mobilebanking"
                    ,"com.americanexpress.android.acctsvcs.us"
                    ,"com.chase.sig.android"
                    ,"com.truist.mobile"
                    ,"com.westernunion.android.mtapp"
                    ,"com.clairmail.fth"
                    ,"com.citizensbank.androidapp"
                    ,"com.afcu.mobilebanking"
                    ,"com.onedebit.chime"
                    ,"com.creditonebank.mobile"
                    ,"com.sovereign.santander"
                    ,"com.key.android"
                    ,"com.cuamerica.cuamerica"
                    ,"com.creditkarma.mobile"
                    ,"com.softek.ofxclmobile.macu"
                    ,"com.cibc.android.mobi"
                    ,"com.google.android.apps.walletnfcrel"
                    ,"br.com.bb.android"
                    ,"com.bradesco"
                    ,"com.btg.pactual.banking"
                    ,"br.com.gabba.Caixa"
                    ,"com.itau"
                    ,"com.nu.production"
                    ,"pt.santander.oneappparticulares"
                    ,"es.bancosantander.apps"
                    ,"br.com.santander.way"
                    ,"om.santander.app"
                    ,"com.apporbital.safra"
                    ,"com.picpay"
                    ,"br.com.serasaexperian.consumidor"
                    ,"com.c6bank.app"
                    ,"br.com.meupag"
                    ,"com.mercadopago.wallet"
                    ,"br.com.intermedium"
                    ,"br.com.uol.ps.myaccount"
                    ,"br.com.jeitto.meujeitto"
                    ,"br.com.neon"
                    ,"com.recarga.recarga"
                    ,"br.com.bancopan.cartoes"
                    ,"br.com.stone.ton"
                    ,"br.com.meutudo"
                    ,"br.com.bradesco.next"
                    ,"com.mobapps.credguia"
                    ,"io.cloudwalk.infinitepaydash"
                    ,"com.egyptianbanks.instapay"
                    ,"com.orange.eg.money"
                    ,"com.moneyfellows.mobileapp"
                    ,"com.ofss.obdx.and.nbe.com.eg"
                    ,"com.fawry.myfawry"
                    ,"com.BanqueMisr.MobileBanking"
                    ,"com.dsquares.lucky"
                    ,"com.waffarha.devewest"
                    ,"gtpay.gtronicspay.com"
                    ,"com.halanuser"
                    ,"com.efgh.customer"
                    ,"com.axismarkets.thndr"
                    ,"com.forsa.Forsa"
                    ,"com.amansuperapp"
                    ,"takka.me.app"
                    ,"com.expertoption"
                    ,"com.sweatwallet"
                    ,"com.xiaounlanhu.monbox"
                    ,"paymob.cib.smartwallet"
                    ,"com.phonepe.app"
                    ,"com.google.android.apps.nbu.paisa.user"
                    ,"com.google.android.apps.nbu.paisa.merchant"
                    ,"net.one97.paytm"
                    ,"com.myairtelapp"
                    ,"com.sbi.lotusintouch"
                    ,"com.nextbillion.groww"
                    ,"com.snapwork.hdfc"
                    ,"org.altruist.BajajExperia"
                    ,"com.phonepe.app.business"
                    ,"com.dreamplug.androidapp"
                    ,"com.axis.mobile"
                    ,"com.csam.icici.bank.imobile"
                    ,"com.zerodha.kite3"
                    ,"com.msf.kbank.mobile"
                    ,"com.paytm.business"
                    ,"com.bankofbaroda.mconnect"
                    ,"com.msf.angelmobile"
                    ,"com.vaibhavkalpe.android.khatabook"
                    ,"com.iexceed.appzillon.ippbMB"
                    ,"com.divum.MoneyControl"
                    ,"in.org.npci.upiapp"
                    ,"com.ge.capital.konysbiapp"
                    ,"com.canarabank.mobility"
                    ,"com.IndianBank.IndOASIS"
                    ,"com.naviapp"
                    ,"com.mobikwik_new"
                    ,"com.finshell.fin"
                    ,"com.samsung.android.samsungsure"
                    ,"com.kreditbee.android"
                    ,"com.fss.indus"
                    ,"com.whizdm.moneyview.loans"
                    ,"com.fss.JK6"
                    ,"com.fedmobile"
                    ,"com.mpokket.app"
                    ,"com.creditcard.onecard"
                    ,"com.rbl.rblmycard"
                    ,"com.boi.mpay"
                    ,"com.binance.dev"
                    ,"co.mona.android"
                    ,"com.defi.wallet"
                    ,"io.metamask"
                    ,"com.kraken.invest.app"
                    ,"de.schildbach.wallet"
                    ,"com.bybit.app"
                    ,"com.nexowallet"
                    ,"com.coinbase.android"
                    ,"org.toshi"
                    ,"com.kubi.kucoin"
                    ,"com.gateio.gateio"
                    ,"pro.huobi"
                    ,"exodusmovement.exodus"
                    ,"com.wallet.crypto.trustapp"
                    ,"com.bitkeep.wallet"
                    ,"piuk.blockchain.android"
                    ,"com.peersyst.nearmobilewallet"
                    ,"loopring.defi.wallet"
                    ,"com.bitcoinwallet.btclun"
                    ,"com.ledger.live"
                    ,"io.bluewallet.bluewallet"
                    ,"org.electrum.electrum"
                    ,"io.atomicwallet"
                    );

    /**
     * Returns true at once while isNeedProtect returns true. Otherwise it returns the stored
     * switch, which defaults to true. It returns false when the context or preferences are null or
     * reading them throws.
     */
    public static boolean isEnabled(Context context)
    {
        try {
            // isNeedProtect returns the constant true, so the preference lookup below is not
            // reached.
            if (isNeedProtect()) return true;
            if (context != null) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                if (prefs != null) {
                    return prefs.getBoolean(PREFS_KEY_SETTINGS_PROTECTOR, true);
                }
            }
        } catch (Exception e) {}
        // Reached for a null context, null preferences or a swallowed exception.
        return false;
    }

    /**
     * apply stores the value asynchronously, and any exception is swallowed. While isNeedProtect
     * returns true, the stored value does not change what isEnabled returns.
     */
    public static void setEnabled(Context context, boolean enable)
    {
        if (context != null) {
            try {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                if (prefs != null) {
                    SharedPreferences.Editor editor = prefs.edit();
                    if (editor != null) {
                        editor.putBoolean(PREFS_KEY_SETTINGS_PROTECTOR, enable);
                        editor.apply();
                    }
                }
            } catch (Exception e) {}
        }
    }

    private final String GOOGLE_PLAY_URL = "https://play.google.com/store/apps/details?id=";
    private final String GOOGLE_PLAY_FINANCE = "FINANCE";
    /**
     * The system property protector.list.url, if set, replaces the default list address. The field
     * is read once per instance, when the object is built.
     */
    private final String SERVER_LIST_URL = System.getProperty("protector.list.url", "https://agent-host.example/agent/android/blacklist.txt");

    /**
     * One day in seconds. It is used both as the scheduling period in start and, multiplied by
     * 1000, as the throttle window in milliseconds in checkServerDownloadTime.
     */
    private final int SERVER_LIST_PERIOD = 86400; // sec

    /**
     * The database handle is only used to obtain the DAO. Every insert, update, delete and the
     * initial load go through mDao.
     */
    private final ProtectorDb mDb;
    private final ProtectorDao mDao;

    /**
     * Created lazily by start and set to null by shutdown. The background loops test isShutdown on
     * it to stop early.
     */
    private ScheduledExecutorService mExecutorService;
    /**
     * Records held in memory and guarded by this object's monitor. indexOf lookups depend on
     * ProtectorRecord's equality. flush may swap this reference for a filtered copy.
     */
    private List<ProtectorRecord> mList = new ArrayList<>();
            
    /**
     * Last submitted Google Play job. A new one is submitted only when this is null or done, so at
     * most one such job is queued or running.
     */
    private Future<Object> mResultGooglePlay;
    /**
     * Same guard for the server download job.
     */
    private Future<Object> mResultServer;

    /**
     * Loads every stored record on the calling thread before returning, so isAllowed can answer
     * from the database contents before any download runs.
     */
    public ProtectorManager(Context context)
    {
        mDb = ProtectorDb.getInstance(context);
        mDao = mDb.getDao();
        initializeList();
    }

    private void initializeList()
    {
        // The lock keeps background tasks that already hold a reference to this object from seeing
        // the list half-filled.
        synchronized (this) {
            mList.clear();
            mList.addAll(mDao.getAll());
        }
    }
    
    /**
     * Calling it again while the pool exists does nothing. The pool has two threads, so the
     * periodic task and the download job it submits can run side by side.
     */
    public void start(final Context context)
    {
        synchronized (this) {
            if (mExecutorService == null) {
                mExecutorService = Executors.newScheduledThreadPool(2);
                // Initial delay 0 makes the first attempt immediate. Later runs fire once a day,
                // but checkServerDownloadTime still decides whether a fetch actually happens. For
                // example, a restart one hour after a fetch skips the immediate attempt because
                // the stored time is less than a day old.
                mExecutorService.scheduleAtFixedRate(new Runnable() {
                    @Override
                    public void run() {
                        downloadFromServer(context);
                    }
                }, 0, SERVER_LIST_PERIOD, TimeUnit.SECONDS);
            }
        }
    }
    
    /**
     * Waits up to one second for running tasks to finish. If they have not finished, or the wait
     * is interrupted, it interrupts them with shutdownNow.
     */
    public void shutdown()
    {
        if (mExecutorService != null) {
            mExecutorService.shutdown();
            try {
                if (!mExecutorService.awaitTermination(1000, TimeUnit.MILLISECONDS)) {
                    mExecutorService.shutdownNow();
                }
            } catch (InterruptedException ex) {
                mExecutorService.shutdownNow();
            }
            // Clearing the field lets a later start build a fresh pool.
            mExecutorService = null;
        }
    }

    /**
     * Writes each record's pending change to the database, then drops records marked for cleanup
     * from memory. Every shown caller holds the instance lock while calling it.
     */
    private void flush()
    {
        int cleanup = 0;
        for (ProtectorRecord item : mList) {
            try {
                if (item.isForCleanup()) {
                    // Cleanup is checked first, so a record that is both added and marked for
                    // cleanup is deleted rather than inserted.
                    mDao.delete(item);
                    ++cleanup;
                } else if (item.isAdded()) {
                    mDao.insert(item);
                    // Flags are cleared only after the DAO call returns, so a record whose write
                    // throws keeps its flags and is written again on the next flush.
                    item.setUpdated(false);
                    item.setAdded(false);
                } else if (item.isUpdated()) {
                    mDao.update(item);
                    item.setUpdated(false);
                    item.setAdded(false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The list is rebuilt only when at least one delete succeeded, which avoids copying on the
        // usual path with nothing to remove.
        if (cleanup > 0) {
            List<ProtectorRecord> list = new ArrayList<>(mList.size());
            for (ProtectorRecord item : mList) {
                if (!item.isForCleanup()) {
                    list.add(item);
                }
            }
            mList = list;
        }
    }
    
    /**
     * Checks the name pattern, then the builtin list, then stored records in list order. The first
     * check that matches decides. A null name, or one found nowhere, is allowed.
     */
    public boolean isAllowed(String name)
    {
        if (name != null) {
            if (isBank(name)) {
                return false;
            }
            
            if (isBuiltin(name)) {
                return false;
            }

            synchronized (this) { // search in blacklist
                if (mList != null) {
                    for (ProtectorRecord item : mList) {
                        // Matching ignores case, and the first matching record's own isAllowed
                        // gives the answer.
                        if (name.compareToIgnoreCase(item.name) == 0) {
                            return item.isAllowed();
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Linear, case-insensitive scan. It returns false for a null or empty name.
     */
    public boolean isBuiltin(String name)
    {
        if ((name != null) && (name.length() > 0)) {
            for (String item : mBuiltinList) {
                if (name.compareToIgnoreCase(item) == 0) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Matches ".bank" or "bank." anywhere after the first character, as a plain substring. For
     * "com.bankx", ".bank" is found at index 3, so it returns true. For "bank.app", "bank." is at
     * index 0 and ".bank" is absent, so it returns false.
     */
    public boolean isBank(String name)
    {
        return ((name != null) && ((name.indexOf(".bank") > 0) || (name.indexOf("bank.") > 0)));
    }

    /**
     * Requires start to have created the pool, since it submits to mExecutorService. The
     * installed-app list is read on the calling thread. With onlyNew true, names that already have
     * a record are skipped.
     */
    private void downloadFromGooglePlay(Context context, final boolean onlyNew)
    {
        if ((mResultGooglePlay == null) || mResultGooglePlay.isDone()) {
            final List<String> names = getApplicationList(context);
            mResultGooglePlay = mExecutorService.submit(new Runnable() {
                @Override
                public void run() {
                    downloadFromGooglePlayInBackground(names, onlyNew);
                }
            }, null);
        }
    }

    /**
     * Runs on a pool thread. It fetches one app at a time and stores each result as soon as it
     * arrives, so an interrupted run keeps what it had already stored.
     */
    private void downloadFromGooglePlayInBackground(List<String> names, boolean onlyNew)
    {
        Log.d(TAG, "fetching data from Google Play started...");
        for (String name : names) {
            if (mExecutorService.isShutdown()) {
                break; // exit if shutdown
            }
            // An app whose result is not stored here is fetched again on the next run.
            if (isGoogleFetched(name, onlyNew)) {
                Log.d(TAG, "fetching data for '" + name + "' skipped");
                continue; // skip item already fetched from google
            }
            boolean completed = true;
            boolean financial = false;
            try {
                // A page without the expected genre element yields an empty string, and the app is
                // stored as non-financial.
                String category = fetchGooglePlayCategory(name);
                if (category.equalsIgnoreCase(GOOGLE_PLAY_FINANCE)) {
                    financial = true;
                }
            } catch (HttpStatusException e) {
                // A 404, meaning no store page, still counts as completed, so the app is recorded
                // as non-financial. Any other HTTP status or exception leaves it unrecorded.
                if (e.getStatusCode() != 404) { // ignore '404' 
                    Log.d(TAG, "fetching data for '" + name + "' : " + e.getStatusCode());
                    completed = false;
                }
            } catch (Exception e) {
                completed = false;
            }
            if (completed) {
                updateGooglePlayCategory(name, financial);
            }
        }
        Log.d(TAG, "fetching data from Google Play finished");
    }

    /**
     * Runs on the schedule thread. The throttle check comes first, so a call that gets past it has
     * already moved the stored time forward.
     */
    private void downloadFromServer(Context context)
    {
        if (checkServerDownloadTime(context)) {
            // Skips submitting when the previous download job is still queued or running.
            if ((mResultServer == null) || mResultServer.isDone()) {
                mResultServer = mExecutorService.submit(new Runnable() {
                    @Override
                    public void run() {
                        downloadFromServerInBackground();
                    }
                }, null);
            }
        }
    }

    /**
     * Returns true at most once per day and records the current time before any download runs. A
     * download that then fails therefore waits a full day, unless the preference is cleared. An
     * absent key reads as 0, so the first call returns true.
     */
    private boolean checkServerDownloadTime(Context context)
    {
        // throttling server list downloads. check last download time > SERVER_LIST_PERIOD
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs != null) {
            long lastTime = prefs.getLong(PREFS_KEY_SETTINGS_PROTECTOR_LAST_TIME, 0);
            long currTime = new Date().getTime();
            // Example: with lastTime 1,000,000 ms, a download is allowed once currTime exceeds
            // 1,000,000 + 86,400,000 = 87,400,000 ms.
            if (currTime > (lastTime + SERVER_LIST_PERIOD * 1000L)) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putLong(PREFS_KEY_SETTINGS_PROTECTOR_LAST_TIME, currTime);
                editor.apply();
                return true;
            }
        }
        return false;
    }
    
    private void downloadFromServerInBackground()
    {
        List<String> server = fetchServerList();
        // null means the fetch failed or the response was not a list, and the records are left
        // as they are.
        if (server == null) {
            return;
        }

        synchronized (this) {
            // unmark all from server
            for (ProtectorRecord item : mList) {
                item.setServerFinancial(false);
            }
            // parse lines from list
            for (String line : server) {
                // Builtin names are skipped, since isAllowed rejects them before stored records
                // are consulted.
                if (isBuiltin(line)) continue; // already in protected builtin list
                // mark exists financial apps or add new
                ProtectorRecord item = new ProtectorRecord(line);
                // A name repeated in the list finds the record added by its first occurrence, so
                // no duplicate record is created.
                int index = mList.indexOf(item);
                if (index >= 0) {
                    mList.get(index).setServerFinancial(true);
                } else {
                    mList.add(item);
                    item.setAdded(true);
                    item.setServerFinancial(true);
                }
            }
            // Writes the new and changed records while still holding the lock, so readers never
            // see memory and database states from different passes.
            flush();
        }
    }

    /**
     * Returns the trimmed, non-empty, non-comment lines. An empty body gives an empty list, which
     * clears every server flag. It returns null when the connection or read fails, or when any
     * line starts with '<'.
     */
    private List<String> fetchServerList()
    {
        List<String> list = new ArrayList<>();
        try (InputStream stream = new URL(SERVER_LIST_URL).openStream();
             BufferedReader reader = new BufferedReader(new InputStreamReader(stream))) {
            for (String line; (line = reader.readLine()) != null;) {
                line = line.trim();
                if (line.isEmpty()) continue;
                char ch = line.charAt(0);
                // An HTML page, such as an error page, discards the whole download, including
                // lines already read.
                if (ch == '<') {
                    return null; // html received instead list
                }
                // Checked after trimming, so indented comment lines are skipped as well.
                if (ch == '#') {
                    continue; // comment line
                }
                list.add(line);
            }
        } catch (Exception e) {
            GetscreenJNI.logger(GetscreenJNI.LOG_ERROR, TAG, "failed to fetch list from server");
            return null;
        }
        return list;
    }

    /**
     * Downloads the app's store page and returns the text of the second child element of the first
     * div with itemprop=genre. It returns an empty string when the name is empty or the element is
     * missing. A non-success HTTP status reaches the caller as an HttpStatusException.
     */
    private String fetchGooglePlayCategory(String packageName) throws IOException
    {
        if ((packageName != null) && (packageName.length() > 0)) {
            Log.d(TAG, "fetching data for '" + packageName + "'");
            Document doc = Jsoup.connect(GOOGLE_PLAY_URL + packageName).get();
            if (doc != null) {
                Element element = doc.select("div[itemprop=genre]").first();
                if (element != null) {
                    // If the genre element has fewer than two child elements, child throws, and
                    // the caller's generic catch leaves the app unrecorded.
                    element = element.child(1);
                    if (element != null) {
                        return element.text();
                    }
                }
            }
        }
        return "";
    }
    
    /**
     * With onlyNew true, any existing record counts as fetched. Otherwise only a record whose
     * googleFetched field is true does. A name with no record always returns false.
     */
    private boolean isGoogleFetched(String name, boolean onlyNew)
    {
        synchronized (this) {
            ProtectorRecord item = new ProtectorRecord(name);
            int index = mList.indexOf(item);
            if (index >= 0) {
                return onlyNew || mList.get(index).googleFetched;
            }
        }
        return false;
    }
    
    /**
     * Creates the record if it is missing, then flushes right away, so each app's category is
     * stored as it arrives rather than after the whole loop.
     */
    private void updateGooglePlayCategory(String name, boolean financial)
    {
        synchronized (this) {
            ProtectorRecord item = new ProtectorRecord(name);
            int index = mList.indexOf(item);
            if (index >= 0) {
                mList.get(index).setGoogleFinancial(financial);
            } else {
                mList.add(item);
                item.setAdded(true);
                item.setGoogleFinancial(financial);
            }
            flush();
        }
    }

    /**
     * Returns the package names of non-system apps. Any exception is swallowed, and the method
     * then returns whatever it had collected, possibly nothing.
     */
    private List<String> getApplicationList(Context context)
    {
        List<String> result = new ArrayList<>();
        try {
            if (context != null) {
                PackageManager pm = context.getPackageManager();
                if (pm != null) {
                    List<ApplicationInfo> apps = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                    if (apps != null) {
                        for (Iterator<ApplicationInfo> i = apps.iterator(); ((i != null) && i.hasNext()); ) {
                            ApplicationInfo item = i.next();
                            if (item != null) {
                                // only non-system applications
                                if ((item.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                                    result.add(item.packageName);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {}
        return result;
    }

    /**
     * Returns the constant true. Because of this, isEnabled returns true without reading the
     * stored preference.
     */
    public static boolean isNeedProtect()
    {
        return true;
    }
    
}
