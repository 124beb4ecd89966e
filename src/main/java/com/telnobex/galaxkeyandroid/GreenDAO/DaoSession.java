/*
 * Builds and holds the greenDAO data-access objects for one database connection. Each DAO is given
 * its own clone of the config template from daoConfigMap, with an identity scope of the requested
 * type, so the session's entity cache is kept apart from the shared template. Callers reach the
 * DAOs through the getters. clear() drops the cached entities held in the scopes of the
 * AwsFilesToUpload, Identity and File configs.
 */
package com.telnobex.galaxkeyandroid.GreenDAO;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.identityscope.IdentityScopeType;

import java.util.Map;

/**
 * Master of DAO: knows all DAOs.
*/
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig awsFilesToUploadDaoConfig;
    private final DaoConfig identityDaoConfig;
    private final DaoConfig twoStepDaoConfig;
    private final DaoConfig fileDaoConfig;
    private final AwsFilesToUploadDao awsFilesToUploadDao;
    private final IdentityDao identityDao;
    private final TwoStepDao twoStepDao;
    private final FileDao fileDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // daoConfigMap must hold an entry for each of the four DAO classes; a missing one makes
        // get return null and the clone call throw NullPointerException.
        twoStepDaoConfig = daoConfigMap.get(TwoStepDao.class).clone();
        twoStepDaoConfig.initIdentityScope(type);

        awsFilesToUploadDaoConfig = daoConfigMap.get(AwsFilesToUploadDao.class).clone();
        awsFilesToUploadDaoConfig.initIdentityScope(type);

        identityDaoConfig = daoConfigMap.get(IdentityDao.class).clone();
        identityDaoConfig.initIdentityScope(type);

        fileDaoConfig = daoConfigMap.get(FileDao.class).clone();
        fileDaoConfig.initIdentityScope(type);


        // The configs are cloned and scoped above before any DAO is built, because each DAO is
        // constructed from its config and from this session.
        awsFilesToUploadDao = new AwsFilesToUploadDao(awsFilesToUploadDaoConfig, this);
        twoStepDao = new TwoStepDao(twoStepDaoConfig, this);
        identityDao = new IdentityDao(identityDaoConfig, this);

        fileDao = new FileDao(fileDaoConfig, this);

        // Registering maps the entity class to its DAO so that the base session's generic entity
        // methods can find the right DAO for an object.
        registerDao(AwsFilesToUpload.class, awsFilesToUploadDao);
        registerDao(Identity.class, identityDao);

        registerDao(File.class, fileDao);
    }
    
    /**
     * After this, loads through these DAOs no longer get objects from the cache and read them from
     * the database again.
     */
    public void clear() {
        awsFilesToUploadDaoConfig.getIdentityScope().clear();
        identityDaoConfig.getIdentityScope().clear();

        fileDaoConfig.getIdentityScope().clear();

    }


    public AwsFilesToUploadDao getAwsFilesToUploadDao() {
        return awsFilesToUploadDao;
    }

    public TwoStepDao getTwoStepDao() {
        return twoStepDao;
    }

    public IdentityDao getIdentityDao() {
        return identityDao;
    }


    public FileDao getFileDao() {
        return fileDao;
    }

}
