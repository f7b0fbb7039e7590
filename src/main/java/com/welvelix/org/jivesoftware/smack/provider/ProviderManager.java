/*
 * Keeps two maps from an element-name#namespace key to a parser object: one for IQ children and
 * one for stanza extensions. Both are filled once, when the single instance is first requested.
 * The stanza parser looks up the key of each IQ child or extension element. A hit hands parsing to
 * that provider; a miss makes the parser fall back to a generic result. All access goes through
 * synchronized methods on the one instance, so reads and writes of the maps never overlap.
 */
package com.welvelix.org.jivesoftware.smack.provider;

import com.welvelix.com.solnora.provider.CheckExistProvider;
import com.welvelix.com.solnora.provider.GroupExitBatchProvider;
import com.welvelix.com.solnora.provider.GroupNameSetProvider;
import com.welvelix.com.solnora.provider.MCodeProvider;
import com.welvelix.com.solnora.provider.ProbeBatchPresenceDateProvider;
import com.welvelix.com.solnora.provider.ReportFeaturesProvider;
import com.welvelix.com.solnora.provider.SecretKeyProvider;
import com.welvelix.com.solnora.provider.SolnoraMagicExtensionProvider;
import com.welvelix.com.solnora.provider.SolnoraMultimediaExtensionProvider;
import com.welvelix.org.jivesoftware.smack.packet.ContactList;
import com.welvelix.org.jivesoftware.smack.packet.DeliverFile;
import com.welvelix.org.jivesoftware.smack.packet.GroupChatInfo;
import com.welvelix.org.jivesoftware.smack.packet.Introduce;
import com.welvelix.org.jivesoftware.smackx.ChatState;
import com.welvelix.org.jivesoftware.smackx.packet.ChatStateExtension;
import com.welvelix.org.jivesoftware.smackx.packet.DelayInfo;
import com.welvelix.org.jivesoftware.smackx.packet.DiscoverInfo;
import com.welvelix.org.jivesoftware.smackx.packet.DiscoverItems;
import com.welvelix.org.jivesoftware.smackx.packet.HeadersExtension;
import com.welvelix.org.jivesoftware.smackx.packet.IBBExtensions;
import com.welvelix.org.jivesoftware.smackx.packet.MUCInitialPresence;
import com.welvelix.org.jivesoftware.smackx.packet.MUCOwner;
import com.welvelix.org.jivesoftware.smackx.packet.MUCUser;
import com.welvelix.org.jivesoftware.smackx.packet.MultipleAddresses;
import com.welvelix.org.jivesoftware.smackx.packet.VCard;
import com.welvelix.org.jivesoftware.smackx.provider.ChatStateExtensionProvider;
import com.welvelix.org.jivesoftware.smackx.provider.DelayInfoProvider;
import com.welvelix.org.jivesoftware.smackx.provider.DeliverFileProvider;
import com.welvelix.org.jivesoftware.smackx.provider.DiscoverInfoProvider;
import com.welvelix.org.jivesoftware.smackx.provider.DiscoverItemsProvider;
import com.welvelix.org.jivesoftware.smackx.provider.GeolocPacketExtensionProvider;
import com.welvelix.org.jivesoftware.smackx.provider.GroupChatInfoProvider;
import com.welvelix.org.jivesoftware.smackx.provider.HeaderProvider;
import com.welvelix.org.jivesoftware.smackx.provider.HeadersProvider;
import com.welvelix.org.jivesoftware.smackx.provider.IBBProviders;
import com.welvelix.org.jivesoftware.smackx.provider.IntroduceProvider;
import com.welvelix.org.jivesoftware.smackx.provider.MUCProviders;
import com.welvelix.org.jivesoftware.smackx.provider.MessageEventProvider;
import com.welvelix.org.jivesoftware.smackx.provider.MultiMediaPacketExtensionProvider;
import com.welvelix.org.jivesoftware.smackx.provider.MultipleAddressesProvider;
import com.welvelix.org.jivesoftware.smackx.provider.MyDefaultExtensionProvider;
import com.welvelix.org.jivesoftware.smackx.provider.VCardPacketExtensionProvider;
import com.welvelix.org.jivesoftware.smackx.provider.VCardProvider;

import java.util.HashMap;
import java.util.Map;

/**
 * The one registry of IQ and extension providers, keyed by element name and namespace. Every
 * provider of the library and of the app's own packets is registered here when it is first used.
 */
public class ProviderManager {

	/**
	 * Created lazily by getInstance and never reset afterwards.
	 */
	private static ProviderManager instance = null;

	/**
	 * Raw maps: the values are IQProvider and PacketExtensionProvider objects respectively, and
	 * the getters cast them back.
	 */
	private final Map iqProviders = new HashMap();
	private final Map extensionProviders = new HashMap();

	/**
	 * registerAll runs inside this synchronized method before the instance is returned, so no
	 * caller sees a partly filled registry, and registration happens only once.
	 */
	public static synchronized ProviderManager getInstance() {
		if (instance == null) {
			instance = new ProviderManager();
			instance.registerAll();
		}
		return instance;
	}

	private ProviderManager() {
	}

	/**
	 * Joins both parts with '#': ("query", "jabber:iq:roster") gives "query#jabber:iq:roster". One
	 * element name such as query can therefore carry many namespaces, each with its own provider.
	 * A null namespace becomes the text "null".
	 */
	private static String key(String elementName, String namespace) {
		return elementName + "#" + namespace;
	}

	public synchronized IQProvider getIQProvider(String elementName, String namespace) {
		return (IQProvider) iqProviders.get(key(elementName, namespace));
	}

	public synchronized PacketExtensionProvider getExtensionProvider(String elementName, String namespace) {
		return (PacketExtensionProvider) extensionProviders.get(key(elementName, namespace));
	}

	/**
	 * A null provider is dropped, so a reflective load that failed leaves no entry and lookups of
	 * that key keep missing; registering a key again replaces the earlier provider.
	 */
	public synchronized void addIQProvider(String elementName, String namespace, IQProvider provider) {
		if (provider == null) {
			return;
		}
		iqProviders.put(key(elementName, namespace), provider);
	}

	/**
	 * Unlike addIQProvider, this stores a null provider as given; a lookup then returns null just
	 * as for an unknown key, and the parser builds a DefaultPacketExtension.
	 */
	public synchronized void addExtensionProvider(String elementName, String namespace,
			PacketExtensionProvider provider) {
		extensionProviders.put(key(elementName, namespace), provider);
	}

	/**
	 * Loads a class by name and calls its no-argument constructor. Any exception, or a
	 * LinkageError when the class or something it depends on can't be loaded, gives null instead
	 * of stopping the whole registration.
	 */
	private static Object newInstance(String className) {
		try {
			return Class.forName(className).newInstance();
		} catch (Exception e) {
			return null;
		} catch (LinkageError e) {
			return null;
		}
	}

	/**
	 * Fills both maps; where two calls build the same key, the later call wins.
	 */
	private void registerAll() {
		// One CoreIQProvider instance serves all twelve keys below, because its parseIQ switches
		// on the namespace itself; each namespace here needs a matching branch there, or the IQ
		// parses as a plain IQ.
		CoreIQProvider core = new CoreIQProvider();
		addIQProvider("query", CoreIQProvider.ROSTER, core);
		addIQProvider("bind", CoreIQProvider.BIND, core);
		addIQProvider("session", CoreIQProvider.SESSION, core);
		addIQProvider("ping", CoreIQProvider.PING, core);
		addIQProvider("sid", "solnora:iq:sid", core);
		addIQProvider("secret", "solnora:iq:secret", core);
		addIQProvider("verify", "solnora:iq:verify", core);
		addIQProvider("verifycode", "solnora:iq:verifycode", core);
		addIQProvider("query", "solnora:iq:pubinfo", core);
		addIQProvider("resume", "solnora:iq:resume", core);
		addIQProvider("push", "solnora:iq:push", core);
		addIQProvider("query", ContactList.NAMESPACE, core);

		// From here on each registration creates its own provider instance, except for the
		// chat-state loop below.
		addIQProvider("query", "solnora:iq:search:existence", new CheckExistProvider());
		// Named, not linked: SearchContacts and UploadCode stand on app classes (the connection
		// manager, GlobalState).
		addIQProvider("query", "solnora:iq:search:contacts",
				(IQProvider) newInstance("com.welvelix.com.solnora.provider.SearchContactsProvider"));
		addIQProvider("uploadcode", "solnora:iq:uploadcode",
				(IQProvider) newInstance("com.welvelix.com.solnora.provider.UploadCodeProvider"));
		addIQProvider("query", "http://jabber.org/protocol/muc#room", new GroupExitBatchProvider());
		addIQProvider("x", "solnora:iq:groupchat", new GroupNameSetProvider());
		addIQProvider("x", "solnora:iq:mcode", new MCodeProvider());
		addIQProvider("probe", "solnora:iq:probe", new ProbeBatchPresenceDateProvider());
		addIQProvider("feature", "solnora:iq:feature", new ReportFeaturesProvider());
		addIQProvider("secret", "solnora:iq:secretkey", new SecretKeyProvider());
		addIQProvider("query", DeliverFile.NAMESPACE, new DeliverFileProvider());
		addIQProvider("query", GroupChatInfo.NAMESPACE, new GroupChatInfoProvider());
		addIQProvider("recommend", Introduce.NAMESPACE, new IntroduceProvider());
		addIQProvider("query", DiscoverInfo.NAMESPACE, new DiscoverInfoProvider());
		addIQProvider("query", DiscoverItems.NAMESPACE, new DiscoverItemsProvider());
		addIQProvider("open", IBBExtensions.NAMESPACE, new IBBProviders.Open());
		addIQProvider("close", IBBExtensions.NAMESPACE, new IBBProviders.Close());
		addIQProvider("vCard", VCard.NAMESPACE, new VCardProvider());
		addIQProvider("query", MUCOwner.NAMESPACE, new MUCProviders.Owner());

		// Extension keys also combine element name and namespace, so the many "data" and "x"
		// extensions are told apart by namespace alone; the two vCard namespaces get separate
		// instances of the same provider class.
		addExtensionProvider("data", "solnora-geoloc", new GeolocPacketExtensionProvider());
		addExtensionProvider("data", "solnora-multimedia", new MultiMediaPacketExtensionProvider());
		addExtensionProvider("data", "solnora-newmedia", new SolnoraMultimediaExtensionProvider());
		addExtensionProvider("data", "solnora-magic", new SolnoraMagicExtensionProvider());
		addExtensionProvider("data", "solnora-vcard", new VCardPacketExtensionProvider());
		addExtensionProvider("data", "solnora-multivcard", new VCardPacketExtensionProvider());
		addExtensionProvider("x", "vcard-temp", new MyDefaultExtensionProvider());
		addExtensionProvider("x", "jabber:x:event", new MessageEventProvider());
		addExtensionProvider("addresses", MultipleAddresses.NAMESPACE, new MultipleAddressesProvider());
		addExtensionProvider("header", HeadersExtension.NAMESPACE, new HeaderProvider());
		addExtensionProvider("headers", HeadersExtension.NAMESPACE, new HeadersProvider());
		addExtensionProvider("data", IBBExtensions.NAMESPACE, new IBBProviders.Data());
		addExtensionProvider("delay", DelayInfo.NAMESPACE, new DelayInfoProvider());
		// One provider object is shared by every chat state, and each constant's name() is used
		// verbatim as the element name, so the element on the wire must match the constant's
		// spelling exactly.
		ChatStateExtensionProvider chatStates = new ChatStateExtensionProvider();
		for (ChatState state : ChatState.values()) {
			addExtensionProvider(state.name(), ChatStateExtension.namespace, chatStates);
		}
		addExtensionProvider("x", MUCUser.NAMESPACE, new MUCProviders.User());
		addExtensionProvider("x", MUCInitialPresence.NAMESPACE, new MUCProviders.InitialPresence());
	}
}
