-- What MobiusCommonsDaoImpl reads for contact selection, loaded after the short link service's
-- schema (which already has campaign, the message and contact partitions and phone_number_device).
set search_path = mobius, sms_master, public;

-- schema_name: the customer's own schema with contact_c{country} and the hashtag tables
-- contact_h{country}_{16 hex digits of hashtextextended(hashtag, 0)}.
create table account (
    customer_id integer primary key,
    schema_name text
);

-- Contacts of phone book N lie in contact_NNNNPPP, one million per part PPP.
create table phone_book (
    phone_book_id integer primary key,
    customer_id integer not null,
    country_id integer
);

-- Message partition N holds campaigns N*1000 to N*1000+999.
create table mobius.campaign_partition (
    partition_id integer primary key,
    archived boolean not null default false
);
insert into mobius.campaign_partition (partition_id) values (0);

create function mobius.get_partition_name_by_partition_id(i_name text, i_partition_id integer) returns text
language sql immutable as $$
    select format('%s_%s', i_name, lpad(i_partition_id::text, 6, '0'))
$$;

create table stop_list (
    phone_number text not null,
    customer_id integer not null,
    primary key (phone_number, customer_id)
);

create table mobius.global_stop_list (
    phone_number text primary key,
    modify_ts timestamptz not null default now()
);

-- A customer schema: its contacts by country 1.
create schema customer_0001;
create table customer_0001.contact_c1 (
    contact_id bigint primary key,
    phone_number text not null unique
);

-- Its hashtag table for #vip: the contact ids that carry the hashtag.
do $$
begin
    execute format('create table customer_0001.%I (contact_id bigint primary key)',
        'contact_h1_' || right('0000000000000000' || to_hex(hashtextextended('vip', 0)), 16));
end
$$;
