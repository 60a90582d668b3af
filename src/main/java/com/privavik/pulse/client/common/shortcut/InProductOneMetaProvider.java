/*
 * Locates the first profile installable unit whose ID starts with "pulse.onemeta.", opens its
 * artifact as a zip archive, and serves installer contexts backed by that archive to code running
 * inside an installed product. open() must be called once before the getters. It finds the
 * artifact file through the aggregated bundle repository, opens the ZipFile, then initializes the
 * data-source, instance and configuration contexts into a private scoped provider; if
 * initialization fails, it closes the archive again. The data-source context reads zip entries
 * and, when a key entry is present, RSA-decrypts and gunzips installer.xml. Each context keeps its
 * key/value data in one shared map, separated by a per-context key prefix.
 */
package com.privavik.pulse.client.common.shortcut;

import com.privavik.pulse.installer.branch.IBranch;
import com.privavik.pulse.installer.container.IContainer;
import com.privavik.pulse.installer.context.IBaseContextProvider;
import com.privavik.pulse.installer.context.IContextScope;
import com.privavik.pulse.installer.context.IInstallerContextData;
import com.privavik.pulse.installer.context.IParentAwareTypedContext;
import com.privavik.pulse.installer.context.IScopedContextProvider;
import com.privavik.pulse.installer.context.ITypedContext;
import com.privavik.pulse.installer.context.NamedInputStream;
import com.privavik.pulse.installer.context.TypedContext;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IInstallerDataSourceContext;
import com.privavik.pulse.installer.context.base.IInstallerInstanceContext;
import com.privavik.pulse.installer.context.base.internal.ConfigurationContextImpl;
import com.privavik.pulse.installer.context.base.internal.InstallerInstanceContextImpl;
import com.privavik.pulse.installer.exception.NoTypedContextException;
import com.privavik.pulse.installer.exception.TypedContextInitException;
import com.privavik.pulse.installer.machine.ISequenceMachine;
import com.privavik.pulse.installer.model.MJreFromInstaller;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.common.util.BlockCipherInputStream;
import com.privavik.pulse2.common.util.NoCloseInputStream;
import com.privavik.pulse2.common.util.StreamServices;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.annotation.Annotation;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyFactory;
import java.security.spec.RSAPublicKeySpec;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.crypto.Cipher;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.internal.p2.touchpoint.eclipse.Util;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.metadata.IArtifactKey;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.artifact.IFileArtifactRepository;

public class InProductOneMetaProvider {
    /**
     * Created once in the constructor and kept across close() and a later open(), which replaces
     * the stored contexts but does not clear the shared data map.
     */
    private InProductScopedContextProvider contextProvider;
    private IProfile profile;
    /**
     * Class whose annotations getAnnotationsOnScope returns, in place of annotations gathered from
     * an installer scope.
     */
    private Class<?> annotatedConsumer;

    /**
     * Set only after the zip has been opened and cleared by close(); it gates open(), the three
     * getters and getData.
     */
    private boolean opened = false;

    /**
     * Null while closed; opened by open() and closed by close().
     */
    private ZipFile oneMetaZip;

    public InProductOneMetaProvider(IProfile profile, Class<?> annotatedConsumer) {
        contextProvider = new InProductScopedContextProvider();
        this.profile = profile;
        this.annotatedConsumer = annotatedConsumer;
    }

    /**
     * Uses the same prefix test as open(), so true means open() will find a unit, though it can
     * still fail while resolving or reading that unit's artifact.
     */
    public boolean hasOneMeta() {
        for ( IInstallableUnit iu : profile.query(QueryUtil.ALL_UNITS, new NullProgressMonitor()).toSet() ) {
            if ( iu.getId().startsWith("pulse.onemeta.") ) { //$NON-NLS-1$
                return true;
            }
        }
        return false;
    }

    /**
     * A second call without close() throws IllegalStateException, and FileNotFoundException is
     * thrown when no unit matches or the repository returns no file for the chosen artifact.
     */
    public void open() throws TypedContextInitException, IOException {
        if ( opened ) {
            throw new IllegalStateException("open() has already been called");
        }
        File bundleFile = null;
        IFileArtifactRepository bundleRepository = Util.getAggregatedBundleRepository(P2Provider.getAgent(), profile);
        for ( IInstallableUnit iu : profile.query(QueryUtil.ALL_UNITS, new NullProgressMonitor()).toSet() ) {
            if ( iu.getId().startsWith("pulse.onemeta.") ) { //$NON-NLS-1$
                // Only the first artifact of the first matching unit is used, and "first" follows
                // the iteration order of the query's result set.
                IArtifactKey artifactKey = iu.getArtifacts().iterator().next();
                bundleFile = bundleRepository.getArtifactFile(artifactKey);
                break;
            }
        }
        if ( bundleFile == null ) {
            throw new FileNotFoundException("profile [" + profile.getProfileId() + "] does not contain an IU with ID starting with [" + "pulse.onemeta." + "]"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        }
        oneMetaZip = new ZipFile(bundleFile);
        // opened is set before the contexts are initialized, so any getData call made during their
        // init passes the open check.
        opened = true;
        try {
            populateAvailableContexts();
        } catch ( TypedContextInitException e ) {
            close();
            throw e;
        }
    }

    /**
     * Returns at once when not open, so repeated calls are harmless.
     */
    public void close() throws IOException {
        if ( !opened ) {
            return;
        }
        oneMetaZip.close();
        oneMetaZip = null;
        opened = false;
    }

    public IProfile getProfile() {
        return profile;
    }

    /**
     * Each getter throws IllegalStateException before open() or after close(); otherwise it
     * returns the instance stored by initializeContext, which may be a parent-aware wrapper and
     * not the raw context.
     */
    public IInstallerDataSourceContext getInstallerDataSourceContext() {
        if ( !opened ) {
            throw new IllegalStateException("open() must be called before using this service");
        }
        return contextProvider.getContext(IInstallerDataSourceContext.class);
    }

    public IInstallerInstanceContext getInstallerInstanceContext() {
        if ( !opened ) {
            throw new IllegalStateException("open() must be called before using this service");
        }
        return contextProvider.getContext(IInstallerInstanceContext.class);
    }

    public IConfigurationContext getConfigurationContext() {
        if ( !opened ) {
            throw new IllegalStateException("open() must be called before using this service");
        }
        return contextProvider.getContext(IConfigurationContext.class);
    }

    /**
     * Contexts are initialized in this order, and the first TypedContextInitException stops the
     * sequence and propagates to open().
     */
    private void populateAvailableContexts() throws TypedContextInitException {
        /*
         * IInstallerDataSourceContext doesn't need much functionality here:
         * access to the OneMeta archive's content and that's about it
         */
        initializeContext(IInstallerDataSourceContext.class, new InProductDataSourceContext());
        initializeContext(IInstallerInstanceContext.class, new InstallerInstanceContextImpl());
        initializeContext(IConfigurationContext.class, new ConfigurationContextImpl());
    }

    /**
     * The data view's prefix is the context interface's fully qualified name in lower case, so key
     * "x" is stored as that lower-case name followed directly by "x". The map stores the wrapper
     * for parent-aware contexts, so lookups return the wrapper.
     */
    private <E extends ITypedContext> void initializeContext(Class<E> contextClass, E context) throws TypedContextInitException {
        context.init(contextProvider, new InstallerContextDataProvider(contextClass.getName().toLowerCase()));
        if ( context instanceof IParentAwareTypedContext ) {
            context = (E) ( ( IParentAwareTypedContext ) context ).wrapWithParentContext(contextProvider);
        }
        contextProvider.availableContexts.put(contextClass, context);
    }

    /**
     * Data-source context backed by the open zip. Only getData and getInstallerInstance read
     * archive content, while the remaining operations throw IllegalStateException, return an ERROR
     * status or return fixed values.
     */
    private class InProductDataSourceContext extends TypedContext implements IInstallerDataSourceContext {

        /**
         * Cached after the first successful parse and stays null while the key entry is missing,
         * so every call then tries to read it again.
         */
        private Key contentControlKey;

        @Override
        public IStatus validate() {
            return Status.OK_STATUS;
        }

        /**
         * With a key, installer.xml is treated as RSA-encrypted, gzip-compressed data and is
         * decrypted, then gunzipped. Without a key, the raw entry stream is returned. Any
         * IOException, including a failed cipher setup, is logged and yields null.
         */
        @Override
        public InputStream getInstallerInstance() {
            try {
                Cipher cipher = setupContentControlCipher();
                if ( cipher != null ) {
                    return new GZIPInputStream(new BlockCipherInputStream(getData("installer.xml"), cipher, Cipher.DECRYPT_MODE)); //$NON-NLS-1$
                }
                return getData("installer.xml"); //$NON-NLS-1$
            } catch ( IOException e ) {
                Logger.getLogger(getClass().getName()).log(Level.WARNING, "Can not get installer instance contents from installer.xml", e); //$NON-NLS-1$
                return null;
            }
        }

        /**
         * Returns null when the archive holds no key, which tells the caller to read content
         * unencrypted. Any other failure, such as a malformed key text, is rethrown as an
         * IOException that carries the original cause.
         */
        private Cipher setupContentControlCipher() throws IOException {
            try {
                Cipher cipher = Cipher.getInstance("RSA"); //$NON-NLS-1$

                Key key = getContentControlKey();
                if ( key == null ) {
                    return null;
                }

                cipher.init(Cipher.DECRYPT_MODE, key);
                return cipher;
            } catch ( Exception e ) {
                IOException exception = new IOException("Could not set up content control cipher");
                exception.initCause(e);
                throw exception;
            }
        }

        /**
         * The key text is two hexadecimal numbers separated by a colon, modulus first. For
         * example, "c5:11" gives modulus 197 and exponent 17. Text without a colon fails at
         * parts[1], and setupContentControlCipher wraps that failure as an IOException.
         */
        private Key getContentControlKey() throws Exception {
            if ( contentControlKey == null ) {
                String keyStr = readContentControlKey();
                if ( keyStr == null ) {
                    return null;
                }
                String[] parts = keyStr.split(":"); //$NON-NLS-1$
                BigInteger modulus = new BigInteger(parts[0], 16);
                BigInteger exponent = new BigInteger(parts[1], 16);
                RSAPublicKeySpec pubkeySpec = new RSAPublicKeySpec(modulus, exponent);
                KeyFactory keyFact = KeyFactory.getInstance("RSA");
                Key key = keyFact.generatePublic(pubkeySpec);
                contentControlKey = key;
            }
            return contentControlKey;
        }

        /**
         * The key entry is gzip-compressed text. A missing entry is logged as a warning and yields
         * null, which means no decryption.
         */
        private String readContentControlKey() throws Exception {
            NamedInputStream normalStream = getData("images/8E15E47429509D8FD645B96F8A78392E"); //$NON-NLS-1$
            if ( normalStream == null ) {
                Logger.getLogger(InProductOneMetaProvider.class.getName()).log(Level.WARNING, "In-product update services from OneMeta IU is not encrypted correctly"); //$NON-NLS-1$
                return null;
            }

            InputStream gzipIS = new GZIPInputStream(normalStream);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            StreamServices.copy(gzipIS, baos);
            gzipIS.close();
            // new String(byte[]) decodes with the platform default charset.
            return new String(baos.toByteArray());
        }

        /**
         * Each call opens a fresh buffered stream over the entry. It returns null when the entry
         * is absent or its stream cannot be opened, logging the second case. The size passed along
         * is ZipEntry.getSize(), which is -1 when the archive does not record it.
         */
        @Override
        public NamedInputStream getData(String path) {
            if ( !opened ) {
                throw new IllegalStateException("open() must first be called on InProductOneMetaProvider");
            }
            ZipEntry entry = oneMetaZip.getEntry(path);
            if ( entry == null ) {
                return null;
            }
            try {
                return new NamedInputStream(new BufferedInputStream(new NoCloseInputStream(oneMetaZip.getInputStream(entry))), path, entry.getSize(), 0l);
            } catch ( Exception e ) {
                Logger.getLogger(InProductOneMetaProvider.class.getName()).log(Level.WARNING, "Can not get data " + path, e); //$NON-NLS-1$
                return null;
            }
        }

        @Override
        public NamedInputStream getArtifactsBin() {
            // The operations from here down need the installer's own files or JRE and are not
            // supported: some throw, the copy methods return an ERROR status without touching the
            // target, and the JRE queries report no copy needed and -1 disk space.
            throw new IllegalStateException("Not usable for the InProductOneMetaProvider");
        }

        @Override
        public IStatus copyUninstallerInstallerContents(File targetParent, IProgressMonitor monitor) {
            return new Status(IStatus.ERROR, "com.privavik.pulse.client.common.shortcut", "Not available in InProductOneMetaProvider"); //$NON-NLS-1$
        }

        @Override
        public IStatus copyUninstallerSettingsDirectory(File targetParent, IProgressMonitor monitor) {
            return new Status(IStatus.ERROR, "com.privavik.pulse.client.common.shortcut", "Not available in InProductOneMetaProvider"); //$NON-NLS-1$
        }

        @Override
        public IStatus copySettingsFile(String file, File targetFile, IProgressMonitor monitor) {
            return new Status(IStatus.ERROR, "com.privavik.pulse.client.common.shortcut", "Not available in InProductOneMetaProvider"); //$NON-NLS-1$
        }

        @Override
        public IStatus copyInstallerFile(String file, File targetFile, IProgressMonitor monitor) {
            return new Status(IStatus.ERROR, "com.privavik.pulse.client.common.shortcut", "Not available in InProductOneMetaProvider"); //$NON-NLS-1$
        }

        @Override
        public IStatus copyJRE(File targetJreDir, IProgressMonitor monitor) {
            return new Status(IStatus.ERROR, "com.privavik.pulse.client.common.shortcut", "Not available in InProductOneMetaProvider"); //$NON-NLS-1$
        }

        @Override
        public boolean needsToCopyJRE(MJreFromInstaller mJreFromInstaller) {
            return false;
        }

        @Override
        public boolean needsToCopyJREForUninstaller(MJreFromInstaller mJreFromInstaller) {
            return false;
        }

        @Override
        public long getJREDiskspace() {
            return -1;
        }

        @Override
        public String[] getSettingsChildrenAt(String parent) {
            throw new IllegalStateException("Not usable for the InProductOneMetaProvider");
        }

        @Override
        public NamedInputStream getBundledJRE() {
            throw new IllegalStateException("Not usable for the InProductOneMetaProvider");
        }

        @Override
        public boolean isRunningJREFromInstaller() {
            return false;
        }

        @Override
        public IStatus copyJREforArch(File archToCopy, File destinationArchPath, IProgressMonitor monitor) {
            return null;
        }

        @Override
        public File getInstallerDirectory() {
            return null;
        }

    }

    /**
     * Minimal provider in which only context lookup, annotation lookup and the shared data map do
     * real work. scopedContext returns this same instance, so every scope sees the same contexts
     * and data, while container, branch and sequence-machine access throw.
     */
    private class InProductScopedContextProvider implements IScopedContextProvider {

        /**
         * Filled by initializeContext and keyed by the exact interface class passed there, so
         * lookups must use that same interface class and not an implementation or subinterface.
         */
        private Map<Class<? extends ITypedContext>, ITypedContext> availableContexts = new HashMap<Class<? extends ITypedContext>, ITypedContext>();

        /**
         * One map shared by every InstallerContextDataProvider; each key carries its context's
         * prefix.
         */
        public Map<String, Object> data = new HashMap<String, Object>();

        InProductScopedContextProvider() {
        }

        @Override
        public ISequenceMachine getSequenceMachine() {
            throw new IllegalStateException("Not usable for the InProductOneMetaProvider");
        }

        @Override
        public <E extends IContainer> E getContainer(Class<E> cls) {
            throw new IllegalStateException("Not usable for the InProductOneMetaProvider");
        }

        @Override
        public void setContainer(IContainer container) {
        }

        @Override
        public IScopedContextProvider scopedContext(IContextScope contextScope, String[] scopeChain) {
            return this;
        }

        @Override
        public void logDataTo(PrintStream out) {
        }

        @Override
        public String[] getKeyScopes() {
            return new String[0];
        }

        @Override
        public <E extends ITypedContext> E getContext(Class<E> cls) {
            // An unregistered class, including any class looked up before the first open(), leads
            // to NoTypedContextException.
            ITypedContext context = availableContexts.get(cls);
            if ( context == null ) {
                throw new NoTypedContextException(cls.getName());
            }
            return ( E ) context;
        }

        @Override
        public <E extends Annotation> Set<E> getAnnotationsOnScope(Class<E> annotationType) {
            // The set always has exactly one element, taken from the consumer class given to the
            // constructor; it is null when that class lacks the annotation.
            return Collections.singleton(annotatedConsumer.getAnnotation(annotationType));
        }

        @Override
        public IBaseContextProvider branchContext(IBranch branch, IContainer isLoadedCondition, ISequenceMachine sequenceMachine) {
            throw new IllegalStateException("Not usable for the InProductOneMetaProvider");
        }

    }

    /**
     * Per-context view onto the shared data map that prefixes every key, so two contexts using the
     * same key name do not collide.
     */
    private final class InstallerContextDataProvider implements IInstallerContextData {

        private final String prefix;

        private InstallerContextDataProvider(String prefix) {
            this.prefix = prefix;
        }

        public Object getData(String key) {
            return contextProvider.data.get(prefix + key);
        }

        /**
         * setData never stores null values, so def is returned only when the key is absent.
         */
        public Object getData(String key, Object def) {
            Object data = contextProvider.data.get(prefix + key);
            if ( data != null ) {
                return data;
            }
            return def;
        }

        public void setData(String key, Object value) {
            // A null value removes the key, so afterwards hasData returns false and getData(key,
            // def) returns def.
            if ( value == null ) {
                contextProvider.data.remove(prefix + key);
            } else {
                contextProvider.data.put(prefix + key, value);
            }
        }

        public void removeData(String key) {
            contextProvider.data.remove(prefix + key);
        }

        public boolean hasData(String key) {
            return contextProvider.data.containsKey(prefix + key);
        }
    }
}
