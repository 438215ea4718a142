-- Tables, sequence and functions that the short link service's Dao uses, in their plainest form.
-- Unqualified names resolve through the search path mobius, sms_master, public.
create schema mobius;
create schema sms_master;
set search_path = mobius, sms_master, public;

create table sms_master.operator (
    operator_id integer primary key,
    operator_name text not null
);

create table sms_master.customer_conn (
    id integer primary key,
    bill_campaigns_on_delivery boolean not null default false
);

-- One row; bot_filter holds the global BotFilter as JSON.
create table sms_master.config (
    bot_filter jsonb
);
insert into sms_master.config (bot_filter) values (null);

create table country (
    country_id integer primary key,
    country_iso2 text not null
);

-- params: shortlinks (array of CampaignShortLink JSON, indexed by shortlink.position),
-- shortlink_expire_in_hours, shortlink_protocol, shortlink_redirect_limit, boost_group_size,
-- bot_filter_profile_id, shortlink_geo_clicker_detection.
create table campaign (
    campaign_id integer primary key,
    customer_id integer not null,
    country_id integer,
    connection_id integer,
    attachment_id text,
    related_campaign_id integer,
    boost boolean not null default false,
    params jsonb not null default '{}',
    messages_clicked integer not null default 0,
    messages_bot_clicked integer not null default 0,
    messages_previewed integer not null default 0
);

create table attachment (
    attachment_id text not null,
    customer_id integer not null,
    attachment_name text,
    primary key (attachment_id, customer_id)
);

create table bot_filter_profile (
    id serial primary key,
    customer_id integer not null,
    blocked_isp text[],
    allowed_isp text[],
    blocked_country text[],
    allowed_country text[],
    isp_type integer not null default 1,
    country_type integer not null default 1,
    allowed_device_type text[],
    blocked_device_type text[]
);

-- v2 links: position is the index into campaign.params -> 'shortlinks'.
create table shortlink (
    link_id bigint primary key,
    campaign_id integer not null,
    message_reference bigint not null,
    position integer not null default 0,
    create_ts timestamptz not null default now()
);

-- v1 links.
create table shortlink_url (
    link_id bigint primary key,
    related_object_id integer not null,
    url_extra bigint not null,
    expire_ts timestamptz,
    url_desktop text,
    url_mobile text,
    url_preview text,
    url_redirect text
);

create table shortlink_stat (
    link_id bigint primary key,
    redirect_count integer not null default 0,
    bot_detect_count integer not null default 0,
    first_redirect_ts timestamptz,
    last_redirect_ts timestamptz,
    first_bot_detect_ts timestamptz,
    last_bot_detect_ts timestamptz
);

-- Messages of campaigns 0-999; link_reference matches v2 links, url_extra v1 links.
create table message_000000 (
    message_id text primary key,
    campaign_id integer not null,
    template_id integer,
    placeholders jsonb not null default '{}',
    dst_address text not null,
    address_id bigint,
    operator_id integer,
    shortlink_domain text,
    link_reference bigint,
    url_extra bigint,
    message_status integer not null default 0,
    delivery_status integer not null default 0,
    create_ts timestamptz not null default now(),
    submit_ts timestamptz,
    delivery_ts timestamptz,
    click_ts timestamptz,
    preview_ts timestamptz
);

create table message_stat_000000 (
    stat_ts timestamptz not null,
    campaign_id integer not null,
    template_id integer not null,
    shortlink_domain text not null,
    click_count integer not null default 0,
    converted_count integer not null default 0,
    bot_click_count integer not null default 0,
    bot_converted_count integer not null default 0,
    primary key (stat_ts, campaign_id, template_id, shortlink_domain)
);

create table message_click_000000 (
    message_id text primary key,
    campaign_id integer not null,
    click_ts timestamptz,
    user_agent text,
    ip_address inet,
    ip_network inet,
    device_type text,
    os_name text,
    browser_name text,
    isp_name text,
    geo_country text,
    geo_state text,
    geo_city text,
    conn_type text,
    org_name text
);

-- Contacts 0-999999; also phone book 0, part 0 of the commons contact selection.
create table contact_0000000 (
    contact_id bigint primary key,
    phone_number text not null,
    state text,
    tz text,
    first_name text,
    last_name text,
    gender text,
    custom_1 text,
    custom_2 text,
    custom_3 text,
    birthday date,
    opt_in_data text,
    last_click_ts timestamptz,
    last_click_campaign_id integer,
    last_click_submit_delta bigint,
    last_campaign_ts timestamptz,
    last_mnp_ts timestamptz,
    last_dnc_ts timestamptz,
    last_hlr_ts timestamptz
);

create table message_traffic_log (
    change_ts timestamptz not null,
    campaign_id integer not null
);

create table shortlink_domain (
    domain_name text primary key,
    dns_ip inet,
    verify_result boolean not null default false
);

create table shortlink_domain_stat (
    shortlink_domain text not null,
    country_id integer not null,
    operator_id integer not null,
    connection_id integer not null,
    click_count integer not null default 0,
    converted_count integer not null default 0,
    primary key (shortlink_domain, country_id, operator_id, connection_id)
);

create table phone_number_device (
    phone_number text primary key,
    last_click_ts timestamptz,
    click_count integer not null default 0,
    user_agent text,
    device_type text,
    os_name text,
    os_version text,
    browser_name text,
    browser_version text
);

-- result: {"result": [ConversationResultItem JSON, ...]}
create table conversation (
    id serial primary key,
    campaign_id integer not null,
    phone_number text not null,
    result jsonb
);

-- Monthly partitions shortlink_history_YYMM are made by Dao on demand.
create table shortlink_history (
    id bigserial,
    link_id bigint,
    link_sid text,
    domain text,
    remote_ip text,
    user_agent text,
    phone_numbers varchar[],
    link_target text,
    redirect_type text,
    campaign_id integer,
    message_reference bigint,
    create_ts timestamptz not null,
    click_id text
) partition by range (create_ts);

create sequence shortlink_click_id_seq;

-- The 62-character alphabet of ShortLinkEncoderDecoder; 0 gives ''.
create function shortlink_uri_encode(i_value bigint) returns text language plpgsql immutable as $$
declare
    chars constant text := '0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ';
    v bigint := i_value;
    result text := '';
begin
    while v > 0 loop
        result := substr(chars, (v % 62)::integer + 1, 1) || result;
        v := v / 62;
    end loop;
    return result;
end
$$;

-- One click log table a day: click_log_YYYYMMDD.
create function create_click_log_table(i_date date) returns void language plpgsql as $$
begin
    execute format('create table if not exists mobius.%I (click_ts timestamptz not null, message_id text not null)',
        'click_log_' || to_char(i_date, 'YYYYMMDD'));
end
$$;

-- Logs the click of each message into its day's table and returns the first message id.
create function save_click_log(i_click_ts timestamptz, i_message_id text[]) returns text language plpgsql as $$
begin
    execute format('insert into mobius.%I (click_ts, message_id) select $1, unnest($2)',
        'click_log_' || to_char(i_click_ts, 'YYYYMMDD'))
        using i_click_ts, i_message_id;
    return i_message_id[1];
end
$$;
